// Stands in for the host program: the repository's configuration switches.
package se.pelrabex.extensions.repoconfig;

public interface RepositoryConfiguration {

    boolean isDocumentResponsibleEnabled();
}
