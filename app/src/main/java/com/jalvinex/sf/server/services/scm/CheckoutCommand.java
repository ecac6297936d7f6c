/*
 * Declares a source that supplies a checkout specification: a default protocol plus one command
 * and one URL per protocol. These are gathered through a fluent Builder and kept in insertion
 * order by LinkedHashMaps.
 */
package com.jalvinex.sf.server.services.scm;

import java.util.LinkedHashMap;
import java.util.Map;

public interface CheckoutCommand {

    /**
     * Protocols serve as map keys, so adding an equal protocol again replaces the earlier entries.
     */
    interface Protocol {
        public String getName();
    }

    CheckoutCommandSpecification provide();

    public static class CheckoutCommandSpecification {
        public static class Builder {
            private Protocol defProtocol;
            private final Map<Protocol, String> commands = new LinkedHashMap<Protocol, String>();
            private final Map<Protocol, String> urls = new LinkedHashMap<Protocol, String>();

            public CheckoutCommandSpecification build() {
                return new CheckoutCommandSpecification(defProtocol, commands, urls);
            }

            /**
             * Adding a protocol again replaces its command and URL. The first protocol added
             * becomes the default unless a default is already set.
             */
            public Builder addCommand(Protocol protocol, String command, String url) {
                commands.put(protocol, command);
                urls.put(protocol, url);
                if (defProtocol == null) {
                    defProtocol = protocol;
                }
                return this;
            }

            /**
             * Makes this protocol the default, overriding any earlier choice.
             */
            public Builder addDefaultCommand(Protocol protocol, String command, String url) {
                commands.put(protocol, command);
                urls.put(protocol, url);
                defProtocol = protocol;
                return this;
            }

            /**
             * Accepts a protocol that has no command, in which case getDefaultCommand returns
             * null. Passing null leaves the specification with no default.
             */
            public Builder setDefaultProtocol(Protocol protocol) {
                defProtocol = protocol;
                return this;
            }
        }

        private final Protocol defProtocol;
        private final Map<Protocol, String> commands;
        private final Map<Protocol, String> urls;

        private CheckoutCommandSpecification(Protocol inDefProtocol,
                                             Map<Protocol, String> inCommands,
                                             Map<Protocol, String> inUrls) {
            this.defProtocol = inDefProtocol;
            this.commands = inCommands;
            this.urls = inUrls;
        }

        /**
         * Looks up the command of the default protocol. It returns null when no default is set or
         * when the default has no command.
         */
        public String getDefaultCommand() {
            return commands.get(getDefaultProtocol());
        }

        public Protocol getDefaultProtocol() {
            return defProtocol;
        }

        public Map<Protocol, String> getCommands() {
            return commands;
        }

        public Map<Protocol, String> getUrls() {
            return urls;
        }
    }
}
