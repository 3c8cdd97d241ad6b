// Stand-in for the host platform: its project import wizard, here Eclipse's own wizard that
// imports existing projects from a folder or an archive.
package gama.ui.navigator.wizards;

import org.eclipse.ui.wizards.datatransfer.ExternalProjectImportWizard;

public final class ImportProjectWizard extends ExternalProjectImportWizard {}
