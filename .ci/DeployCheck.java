/*
 * Loads every compiled class under the first argument, without initializing it, through a loader
 * over that directory plus the given classpath. A first pass sorts the classes into EJB business
 * views, CDI bean types (producer types included) and components whose injection points need
 * checking. A second pass gathers entity names and checks each named query's constructor
 * expressions and FROM/JOIN range variables against them. A third pass walks each component and
 * its superclasses, testing every @EJB and @Inject point with satisfied and cdi, and prints the
 * failing top-level names.
 */
import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the compiled classes that cannot be deployed yet: a bean or web component whose @EJB or @Inject injection point
 * no compiled session bean, CDI bean or producer satisfies (the archives use bean discovery "all", so every concrete
 * class with a no-argument or @Inject constructor is a CDI bean), and an entity whose named queries name an entity that is not
 * compiled (the persistence unit validates them at start). Usage: java DeployCheck.java CLASSES_DIR CLASSPATH.
 * Prints the top-level class names, one a line. Used by left-out.py.
 */
public class DeployCheck {

    /**
     * Any one of these marks a session bean, whose business views go into both ejbViews and
     * cdiTypes.
     */
    static final Set<String> SESSION = Set.of("javax.ejb.Stateless", "javax.ejb.Singleton", "javax.ejb.Stateful");
    /**
     * A concrete class with one of these is a CDI bean even when managed would reject it.
     */
    static final Set<String> DEFINING = Set.of("javax.enterprise.context.ApplicationScoped",
            "javax.enterprise.context.RequestScoped", "javax.enterprise.context.SessionScoped",
            "javax.enterprise.context.ConversationScoped", "javax.enterprise.context.Dependent",
            "javax.interceptor.Interceptor", "javax.decorator.Decorator", "javax.enterprise.inject.Model");
    /**
     * Classes with these are checked for injection points but add no bean types.
     */
    static final Set<String> WEB = Set.of("javax.ws.rs.Path", "javax.ws.rs.ext.Provider", "javax.ws.rs.ApplicationPath");
    /**
     * cdi accepts these by exact name, not by subtype.
     */
    static final Set<String> BUILT_IN = Set.of("javax.enterprise.inject.Instance", "javax.inject.Provider",
            "javax.enterprise.event.Event", "javax.enterprise.inject.spi.InjectionPoint",
            "javax.enterprise.inject.spi.BeanManager", "javax.servlet.http.HttpServletRequest",
            "javax.servlet.http.HttpSession", "javax.servlet.ServletContext", "java.security.Principal",
            "javax.transaction.UserTransaction", "javax.transaction.TransactionSynchronizationRegistry");

    /**
     * Annotations are matched by type name, not by Class object, because they come from the
     * URLClassLoader rather than this tool's own classpath.
     */
    static boolean has(AnnotatedElement e, Set<String> names) {
        for (Annotation a : e.getAnnotations()) {
            if (names.contains(a.annotationType().getName())) return true;
        }
        return false;
    }

    static Annotation get(AnnotatedElement e, String name) {
        for (Annotation a : e.getAnnotations()) {
            if (a.annotationType().getName().equals(name)) return a;
        }
        return null;
    }

    /**
     * Reads an annotation element by calling its accessor; a missing element gives null.
     */
    static Object attr(Annotation a, String name) {
        try {
            return a.annotationType().getMethod(name).invoke(a);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    static Set<Class<?>> businessViews(Class<?> bean) {
        Set<Class<?>> views = new HashSet<>();
        for (String kind : new String[] {"javax.ejb.Local", "javax.ejb.Remote"}) {
            Annotation a = get(bean, kind);
            if (a != null) views.addAll(Arrays.asList((Class<?>[]) attr(a, "value")));
        }
        List<Class<?>> plain = new ArrayList<>();
        for (Class<?> i : bean.getInterfaces()) {
            if (get(i, "javax.ejb.Local") != null || get(i, "javax.ejb.Remote") != null) views.add(i);
            else if (!i.getName().startsWith("java.io.") && !i.getName().startsWith("javax.ejb.")) plain.add(i);
        }
        if (views.isEmpty()) {
            if (plain.size() == 1) views.add(plain.get(0));
            else views.add(bean);
        }
        if (get(bean, "javax.ejb.LocalBean") != null) views.add(bean);
        return views;
    }

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args[0]);
        List<URL> urls = new ArrayList<>();
        urls.add(dir.toUri().toURL());
        for (String p : args[1].split(File.pathSeparator)) urls.add(new File(p).toURI().toURL());
        // The platform loader as parent means application classes resolve only from these URLs.
        ClassLoader cl = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList())) {
                // Turns a relative path such as com/x/A$B.class into the binary name com.x.A$B.
                String name = dir.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                try {
                    // initialize=false keeps static initializers from running.
                    classes.add(Class.forName(name, false, cl));
                } catch (Throwable t) {
                    // a class that cannot even be loaded is reported by its use, if any
                }
            }
        }
        Set<Class<?>> ejbViews = new HashSet<>();
        List<Class<?>> cdiTypes = new ArrayList<>();
        List<Class<?>> components = new ArrayList<>();
        for (Class<?> c : classes) {
            // A class whose annotations or members fail to resolve here adds nothing to the bean
            // or component sets.
            try {
                boolean session = has(c, SESSION);
                boolean cdi = has(c, DEFINING);
                if (session) {
                    Set<Class<?>> views = businessViews(c);
                    ejbViews.addAll(views);
                    cdiTypes.addAll(views);
                } else if (cdi && !Modifier.isAbstract(c.getModifiers())) cdiTypes.add(c);
                else if (managed(c)) {
                    cdi = true;
                    cdiTypes.add(c);
                }
                // Producer methods and fields only count inside beans, and only by their raw
                // declared type.
                if (session || cdi) {
                    for (Method m : c.getDeclaredMethods()) {
                        if (get(m, "javax.enterprise.inject.Produces") != null) cdiTypes.add(m.getReturnType());
                    }
                    for (Field f : c.getDeclaredFields()) {
                        if (get(f, "javax.enterprise.inject.Produces") != null) cdiTypes.add(f.getType());
                    }
                }
                if (session || cdi || has(c, WEB)) components.add(c);
                // Classes named by @Interceptors on the class or any method are checked as
                // components too.
                List<AnnotatedElement> targets = new ArrayList<>(Arrays.asList(c.getDeclaredMethods()));
                targets.add(c);
                for (AnnotatedElement m : targets) {
                    Annotation used = get(m, "javax.interceptor.Interceptors");
                    if (used != null) components.addAll(Arrays.asList((Class<?>[]) attr(used, "value")));
                }
            } catch (Throwable t) {
                // left to the compiler
            }
        }
        // A TreeSet prints each class once, sorted.
        Set<String> bad = new TreeSet<>();
        Set<String> entities = new HashSet<>();
        for (Class<?> c : classes) {
            Annotation e = get(c, "javax.persistence.Entity");
            if (e != null) {
                entities.add(c.getName());
                // Both the class name and the entity name are accepted; an empty name attribute
                // means the simple class name.
                entities.add("".equals(attr(e, "name")) ? c.getSimpleName() : (String) attr(e, "name"));
            }
        }
        // Captures the name after FROM, JOIN [FETCH] or a comma, but only when an alias follows.
        // In "SELECT a FROM Author a JOIN a.books b" it captures Author and a.books.
        Pattern from = Pattern.compile("(?i)(?:\\bfrom\\s+|\\bjoin\\s+(?:fetch\\s+)?|,\\s*)([A-Za-z_][\\w.]*)\\s+(?:as\\s+)?[A-Za-z_]\\w*");
        for (Class<?> c : classes) {
            List<Annotation> queries = new ArrayList<>();
            Annotation one = get(c, "javax.persistence.NamedQuery");
            if (one != null) queries.add(one);
            Annotation many = get(c, "javax.persistence.NamedQueries");
            if (many != null) queries.addAll(Arrays.asList((Annotation[]) attr(many, "value")));
            for (Annotation q : queries) {
                String jpql = (String) attr(q, "query");
                // For "new com.x.Dto(a.id, count(b))", arity gives 2, so com.x.Dto needs a public
                // two-argument constructor.
                Matcher n = NEW.matcher(jpql);
                while (n.find()) {
                    if (!constructible(n.group(1), arity(jpql, n.end()), cl)) bad.add(top(c));
                }
                // Matching starts at the first " from " so a select list like "SELECT a.x, b FROM"
                // is not read as a range declaration named b; without " from " the whole query is
                // scanned.
                int clause = jpql.toLowerCase().indexOf(" from ");
                Matcher m = from.matcher(clause < 0 ? jpql : jpql.substring(clause));
                while (m.find()) {
                    String name = m.group(1);
                    // A dotted name starting lowercase, like a.books, is a path over an alias and
                    // is skipped; names starting with com. or org. are still looked up as
                    // entities.
                    boolean path = name.contains(".") && Character.isLowerCase(name.charAt(0))
                            && !name.startsWith("com.") && !name.startsWith("org.");
                    if (!path && !entities.contains(name)) bad.add(top(c));
                }
            }
        }
        for (Class<?> c : components) {
            try {
                // Injection points inherited from superclasses are checked too, and failures are
                // reported under the component's own top-level class.
                for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                    for (Field f : k.getDeclaredFields()) {
                        // Fields with neither @EJB nor @Inject pass.
                        if (!satisfied(f, f.getType(), ejbViews, cdiTypes)) bad.add(top(c));
                    }
                    for (Method m : k.getDeclaredMethods()) {
                        // Only one-parameter methods count as @EJB setter injection.
                        if (get(m, "javax.ejb.EJB") != null && m.getParameterCount() == 1
                                && !satisfied(m, m.getParameterTypes()[0], ejbViews, cdiTypes)) bad.add(top(c));
                        if (get(m, "javax.inject.Inject") != null) {
                            for (Class<?> t : m.getParameterTypes()) if (!cdi(t, cdiTypes)) bad.add(top(c));
                        }
                    }
                    for (Constructor<?> m : k.getDeclaredConstructors()) {
                        if (get(m, "javax.inject.Inject") != null) {
                            for (Class<?> t : m.getParameterTypes()) if (!cdi(t, cdiTypes)) bad.add(top(c));
                        }
                    }
                }
            } catch (Throwable t) {
                // Any reflection failure, such as a member type that cannot be loaded, marks the
                // component.
                bad.add(top(c));
            }
        }
        bad.forEach(System.out::println);
    }

    /**
     * A lookup or mappedName resolves by JNDI name, so it is accepted unchecked. Otherwise the
     * wanted view is beanInterface unless it is the default Object.class, else the declared type,
     * and it must equal a known view exactly.
     */
    static boolean satisfied(AnnotatedElement e, Class<?> type, Set<Class<?>> ejbViews, List<Class<?>> cdiTypes) {
        Annotation ejb = get(e, "javax.ejb.EJB");
        if (ejb != null) {
            if (!"".equals(attr(ejb, "lookup")) || !"".equals(attr(ejb, "mappedName"))) return true;
            Class<?> iface = (Class<?>) attr(ejb, "beanInterface");
            return ejbViews.contains(iface != null && iface != Object.class ? iface : type);
        }
        if (get(e, "javax.inject.Inject") != null) return cdi(type, cdiTypes);
        return true;
    }

    /** A class that bean discovery "all" makes a managed bean: concrete, not a non-static inner class, constructible. */
    static boolean managed(Class<?> c) {
        if (c.isInterface() || c.isEnum() || c.isAnnotation() || Modifier.isAbstract(c.getModifiers())
                || (c.getEnclosingClass() != null && !Modifier.isStatic(c.getModifiers())) || c.isAnonymousClass()
                || c.isLocalClass()) return false;
        // getDeclaredConstructors includes private ones, so a private no-argument constructor also
        // qualifies.
        for (Constructor<?> k : c.getDeclaredConstructors()) {
            if (k.getParameterCount() == 0 || get(k, "javax.inject.Inject") != null) return true;
        }
        return false;
    }

    /**
     * Uses raw assignability, so an interface-typed point is met by any bean type implementing it,
     * whatever its generic arguments.
     */
    static boolean cdi(Class<?> type, List<Class<?>> cdiTypes) {
        if (BUILT_IN.contains(type.getName())) return true;
        for (Class<?> t : cdiTypes) if (type.isAssignableFrom(t)) return true;
        return false;
    }

    /**
     * The match ends just after the opening parenthesis, which is where arity starts counting.
     */
    static final Pattern NEW = Pattern.compile("(?i)\\bnew\\s+([\\w.]+)\\s*\\(");

    /** The number of arguments of the constructor expression whose opening parenthesis ends at start. */
    static int arity(String jpql, int start) {
        // depth starts at 1 for the already consumed parenthesis; only commas at that depth
        // separate arguments, so commas inside count(...) are ignored.
        int depth = 1, args = 1;
        for (int i = start; i < jpql.length() && depth > 0; i++) {
            char ch = jpql.charAt(i);
            if (ch == '(') depth++;
            else if (ch == ')') depth--;
            else if (ch == ',' && depth == 1) args++;
        }
        return args;
    }

    /**
     * Only public constructors are considered, and a class that fails to load gives false.
     */
    static boolean constructible(String name, int arity, ClassLoader cl) {
        try {
            for (Constructor<?> k : Class.forName(name, false, cl).getConstructors()) {
                if (k.getParameterCount() == arity) return true;
            }
        } catch (Throwable t) {
            // not compiled
        }
        return false;
    }

    /**
     * A nested class A$B$C is reported as A.
     */
    static String top(Class<?> c) {
        while (c.getEnclosingClass() != null) c = c.getEnclosingClass();
        return c.getName();
    }
}
