package com.galroto.ctf.rest.hypermedia;

import java.util.HashMap;

/**
 * Contains a set of named links.
 */
public class LinkMap
    extends HashMap<String, Link>
{
    /**
     * Every adder returns this for chaining. Being a HashMap, it holds one link per name, and a
     * later add under the same name replaces the earlier link.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Gets the link pointing to the resource itself.
     *
     * @return self link or {@code null}
     */
    public Link getSelf()
    {
        return get(Link.SELF);
    }

    /**
     * Adds a link pointing to the resource itself.
     *
     * @param link target resource link
     * @return this map
     */
    public LinkMap addSelf(Link link)
    {
        // Same as add under Link.SELF, the name getSelf and ResourceSpace.getUri read.
        add(Link.SELF, link);
        return this;
    }

    /**
     * Adds a link pointing to the resource itself.
     *
     * @param href URI of target resource
     * @return this map
     */
    public LinkMap addSelf(String href)
    {
        add(Link.SELF, href);
        return this;
    }

    /**
     * Adds a link.
     *
     * @param name link name
     * @param link target link
     * @return this map
     */
    public LinkMap add(String name, Link link)
    {
        put(name, link);
        return this;
    }

    /**
     * Adds a link.
     *
     * @param name link name
     * @param href URI of target resource
     * @param method HTTP method
     * @param isTemplated {@code true} for templated links, {@code false} otherwise
     * @param type MIME type attribute
     * @return this map
     */
    public LinkMap add(
        String name, String href, String method, boolean isTemplated,
        String type)
    {
        // A null href throws IllegalArgumentException from the Link constructor, for every adder
        // that builds a Link.
        put(name, new Link(href, method, isTemplated, type));
        return this;
    }

    /**
     * Adds a link.
     *
     * @param name link name
     * @param href URI of target resource
     * @param method HTTP method
     * @param isTemplated {@code true} for templated links, {@code false} otherwise
     * @return this map
     */
    public LinkMap add(String name, String href, String method, boolean isTemplated)
    {
        put(name, new Link(href, method, isTemplated));
        return this;
    }

    /**
     * Adds a link.
     *
     * @param name link name
     * @param href URI of target resource
     * @param method HTTP method
     * @return this map
     */
    public LinkMap add(String name, String href, String method)
    {
        put(name, new Link(href, method));
        return this;
    }

    /**
     * Adds a template link.
     *
     * @param name link name
     * @param href URI of target resource
     * @param isTemplated {@code true} for templated links, {@code false} otherwise
     * @return this map
     */
    public LinkMap add(
        String name, String href, boolean isTemplated)
    {
        // The method is left null, so GET is implied.
        put(name, new Link(href, null, isTemplated));
        return this;
    }

    /**
     * Adds a link.
     *
     * @param name link name
     * @param href URI of target resource
     * @return this map
     */
    public LinkMap add(String name, String href)
    {
        put(name, new Link(href));
        return this;
    }
}
