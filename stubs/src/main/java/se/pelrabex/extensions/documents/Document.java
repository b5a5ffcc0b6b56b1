// Stands in for the host program: a document of the repository.
package se.pelrabex.extensions.documents;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public interface Document {

    DocumentID getGlobalID();

    String getTitle();

    URL getIcon();

    final class DocumentID {

        private final String source;
        private final String id;

        public DocumentID(String source, String id) {
            this.source = Objects.requireNonNull(source);
            this.id = Objects.requireNonNull(id);
        }

        public String getSource() {
            return source;
        }

        public String getId() {
            return id;
        }

        /**
         * One string per ID: both parts URL-encoded (so neither holds a ':') and joined by ':'.
         */
        public String encode() {
            return URLEncoder.encode(source, StandardCharsets.UTF_8) + ":" + URLEncoder.encode(id, StandardCharsets.UTF_8);
        }

        /**
         * The encoded form as an XML name: letters, digits and '-' are kept, every other character
         * becomes '_' and its four hex digits.
         */
        public String getXMLSafeId() {
            StringBuilder sb = new StringBuilder("doc_");
            for (char c : encode().toCharArray()) {
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-') {
                    sb.append(c);
                } else {
                    sb.append('_').append(String.format("%04x", (int) c));
                }
            }
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof DocumentID other && source.equals(other.source) && id.equals(other.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(source, id);
        }

        @Override
        public String toString() {
            return encode();
        }
    }
}
