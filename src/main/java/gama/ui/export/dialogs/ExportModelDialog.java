/*
 * Collects the settings for exporting a model through a title-area dialog: title, description,
 * optional image, the experiments to export, an optional startup experiment, and either plugin
 * dependency information (playable package) or application options (standalone). The constructor
 * picks a dialog-settings section keyed by format and source path, createDialogArea builds the
 * widgets and then restoreChoices writes the remembered values back into them. okPressed validates
 * the choices, asks for a destination file, derives the output path with the right suffix, builds
 * a LauncherConfiguration and saves the choices. The getters are meant to be read after the dialog
 * closes with OK. Dependencies are read when the dialog area is built, so setDependencies and
 * setDependencyError must be called before the dialog opens.
 */
package gama.ui.export.dialogs;

import gama.api.runtime.SystemInfo;
import gama.export.LauncherConfiguration;
import gama.export.SimulationPackageExporter.Dependency;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.IntStream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.FrameworkUtil;

public class ExportModelDialog extends TitleAreaDialog {

	/**
	 * PACKAGE produces a .gamx playable model and shows the dependency section; STANDALONE
	 * produces an application archive or executable and shows the JDK and single-file options.
	 */
	public enum Format {
		STANDALONE, PACKAGE
	}

	/** A run of export extensions at the end of a file name. */
	private static final String EXPORT_EXTENSIONS = "(?i)(?:\\.gaml|\\.gamx|\\.app\\.zip|\\.zip|\\.exe)+$";

	/**
	 * Indices into this array are shared by the experiments buttons, defaultExperiment and
	 * selectedExperimentIndices.
	 */
	private final String[] availableExperiments;
	private final String defaultTitle;
	private final String defaultDescription;
	private final Format format;
	private final IDialogSettings settings;
	/**
	 * Starts at the user's home, is replaced by the saved directory in restoreChoices and by the
	 * parent of the chosen file in okPressed.
	 */
	private Path destinationDirectory = Path.of(System.getProperty("user.home"));
	/**
	 * Stays null when only one experiment is available; that case is handled without checkboxes.
	 */
	private Button[] experiments;
	private Combo defaultChoice;
	/**
	 * includeJdkButton exists only for STANDALONE, and oneFileButton only for STANDALONE on
	 * systems other than macOS; both are null otherwise.
	 */
	private Button includeJdkButton, oneFileButton, showHomeButton;
	private Text title, description;
	/**
	 * An empty path means no image; this value is what goes into the launcher configuration.
	 */
	private String imagePath = "";
	/**
	 * Owned by the dialog and disposed when replaced, removed, or when the image button is
	 * disposed.
	 */
	private Image imagePreview;
	private Button imageButton;
	private MenuItem removeImageItem;
	private Text pluginPaths;
	/**
	 * Index of the startup experiment in availableExperiments, or -1 when the selector is shown
	 * instead.
	 */
	private int defaultExperiment = -1;
	/**
	 * Null until okPressed succeeds; getLauncherConfiguration dereferences it.
	 */
	private LauncherConfiguration homeConfiguration;
	/**
	 * Null until okPressed succeeds, so getOutputPath and getOutputFileName are only usable after
	 * OK.
	 */
	private Path output;
	private boolean includeJdk = true;
	private boolean oneFile;
	private List<String> selectedExperiments = List.of();
	private String startupLabel = "";
	/**
	 * A fresh random identifier per dialog instance, so two exports never share a package id.
	 */
	private final String exportedPackageId = "simulation." + UUID.randomUUID();
	private List<Dependency> dependencies = List.of();
	/**
	 * When non-null, package export is refused in okPressed and the review button is disabled.
	 */
	private String dependencyError;

	public ExportModelDialog(final String[] experiments) { this(experiments, "", ""); }

	public ExportModelDialog(final String[] experiments, final String title, final String description) {
		this(experiments, title, description, Format.PACKAGE);
	}

	public ExportModelDialog(final String[] experiments, final String title, final String description,
			final Format format) {
		this(experiments, title, description, format, "");
	}

	public ExportModelDialog(final String[] experiments, final String title, final String description,
			final Format format, final String sourcePath) {
		super(Display.getDefault().getActiveShell());
		// Cloned so later changes to the caller's array do not shift the indices used by the
		// widgets.
		this.availableExperiments = experiments.clone();
		this.defaultTitle = title;
		this.defaultDescription = description;
		this.format = format;
		// Name-based UUIDs are deterministic, so the same source path always maps to the same
		// section, for example "exportModel.package." followed by that UUID; callers passing no
		// path share one section per format.
		final String key = "exportModel." + format.name().toLowerCase(Locale.ROOT) + "."
				+ UUID.nameUUIDFromBytes(sourcePath.getBytes(StandardCharsets.UTF_8));
		final IDialogSettings root = PlatformUI.getDialogSettingsProvider(FrameworkUtil.getBundle(getClass()))
				.getDialogSettings();
		IDialogSettings section = root.getSection(key);
		if (section == null) {
			section = root.addNewSection(key);
		}
		settings = section;
		setHelpAvailable(false);
	}

	@Override
	public void create() {
		// The title area only exists after super.create, so the heading must be set afterwards.
		super.create();
		updateHeading();
	}

	private void updateHeading() {
		setTitle(format == Format.PACKAGE ? "Export playable model" : "Export standalone application");
		setMessage(availableExperiments.length == 1 ? "Export the experiment shown below."
				: "Check experiments to export and optionally choose one to run by default.", IMessageProvider.INFORMATION);
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		// The content grid has three columns: a label, a field, and the image button on the right
		// spanning the title and description rows; the title, image and description must be
		// created in that order for the button to land there.
		final Composite composite = (Composite) super.createDialogArea(parent);
		final Composite content = new Composite(composite, SWT.NONE);
		content.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		content.setBackgroundMode(SWT.INHERIT_FORCE);
		final GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 18;
		gridLayout.marginHeight = 12;
		gridLayout.verticalSpacing = 10;
		content.setLayout(gridLayout);

		title = textField(content, "Title", SWT.SINGLE);
		title.setText(defaultTitle);
		createImageSection(content);
		description = textField(content, "Description", SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		((GridData) description.getLayoutData()).heightHint = description.getLineHeight() * 4;
		description.setText(defaultDescription);
		createExperimentSection(content);
		createOptionsSection(content);

		final Composite details = new Composite(content, SWT.NONE);
		final GridData detailsLayout = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
		details.setLayoutData(detailsLayout);
		final GridLayout detailsGrid = new GridLayout(2, false);
		detailsGrid.marginHeight = detailsGrid.marginWidth = 0;
		details.setLayout(detailsGrid);
		if (format == Format.PACKAGE) {
			createPackageSection(details);
		} else {
			createApplicationOptions(details);
		}
		// Hide the details row entirely when no section added anything to it
		detailsLayout.exclude = details.getChildren().length == 0;
		details.setVisible(!detailsLayout.exclude);
		// Runs last because it writes into widgets created above, including showHomeButton.
		restoreChoices();
		return composite;
	}

	/**
	 * Each saved value is applied only when its key is present, so a first-time dialog keeps the
	 * defaults set while building the widgets.
	 */
	private void restoreChoices() {
		final String savedTitle = settings.get("title");
		final String savedDescription = settings.get("description");
		final String savedImage = settings.get("image");
		final String savedDirectory = settings.get("destinationDirectory");
		final String[] savedExperiments = settings.getArray("experiments");
		final String savedStartup = settings.get("startupExperiment");
		final String savedShowHome = settings.get("showHome");
		final String savedIncludeJdk = settings.get("includeJdk");
		final String savedOneFile = settings.get("oneFile");
		if (savedTitle != null) {
			title.setText(savedTitle);
		}
		if (savedDescription != null) {
			description.setText(savedDescription);
		}
		if (savedImage != null && !savedImage.isBlank()) {
			restoreImage(savedImage);
		}
		if (savedDirectory != null) {
			try {
				destinationDirectory = Path.of(savedDirectory);
			} catch (final InvalidPathException ignored) {
				destinationDirectory = Path.of(System.getProperty("user.home"));
			}
		}
		// Each checkbox is checked exactly when its label is in the saved list; the default is
		// cleared so that only the saved startup experiment can set it again.
		if (savedExperiments != null && experiments != null) {
			defaultExperiment = -1;
			for (int i = 0; i < experiments.length; i++) {
				experiments[i].setSelection(Arrays.asList(savedExperiments).contains(availableExperiments[i]));
			}
		}
		// The saved startup experiment is restored only if its label still exists and, with
		// several experiments, its checkbox is checked.
		if (savedStartup != null && !savedStartup.isBlank()) {
			for (int i = 0; i < availableExperiments.length; i++) {
				if (availableExperiments[i].equals(savedStartup)
						&& (experiments == null || experiments[i].getSelection())) {
					defaultExperiment = i;
				}
			}
		}
		if (savedShowHome != null) {
			// The restored value may still be forced back to true by updateExperimentSelection
			// when no default experiment ends up chosen.
			showHomeButton.setSelection(Boolean.parseBoolean(savedShowHome));
		}
		if (includeJdkButton != null && savedIncludeJdk != null) {
			includeJdkButton.setSelection(Boolean.parseBoolean(savedIncludeJdk));
		}
		if (oneFileButton != null && savedOneFile != null) {
			oneFileButton.setSelection(Boolean.parseBoolean(savedOneFile));
		}
		// Recomputes the default experiment, the combo contents and the OK state from the restored
		// checkboxes.
		updateExperimentSelection();
	}

	/**
	 * A saved path whose file no longer exists is skipped silently; an unreadable file only sets
	 * an error message.
	 */
	private void restoreImage(final String source) {
		try {
			final Path path = Path.of(source);
			if (!Files.isRegularFile(path)) {
				return;
			}
			final ImageData data = new ImageData(source);
			// Scales the longest side to 80 pixels: a 570 x 560 image gives a factor of about
			// 0.1404 and a preview of 80 x 79.
			final double scale = 80d / Math.max(data.width, data.height);
			final Image image = new Image(imageButton.getDisplay(), data.scaledTo(
					Math.max(1, (int) Math.round(data.width * scale)), Math.max(1, (int) Math.round(data.height * scale))));
			imageButton.setImage(image);
			imageButton.setText("");
			imageButton.setToolTipText(source + "\nClick to change; right-click to remove.");
			imagePreview = image;
			imagePath = source;
			removeImageItem.setEnabled(true);
		} catch (IllegalArgumentException | SWTException e) {
			setErrorMessage("Unable to load image: " + e.getMessage());
		}
	}

	/**
	 * Only non-standard dependencies are listed; standard ones are assumed present on the host.
	 */
	private void createPackageSection(final Composite parent) {
		final List<Dependency> custom = dependencies.stream().filter(dependency -> !dependency.standard()).toList();
		if (!custom.isEmpty()) {
			createDependencySection(parent, custom);
		}
		if (dependencyError != null) {
			final Label label = new Label(parent, SWT.WRAP);
			label.setText("Model dependencies could not be resolved: " + dependencyError + "\nUse the standalone application export instead.");
			final GridData layout = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
			layout.widthHint = 500;
			label.setLayoutData(layout);
		}
	}

	/**
	 * Fills the two columns of the details grid: a label, then a row holding the read-only summary
	 * and the review button.
	 */
	private void createDependencySection(final Composite parent, final List<Dependency> custom) {
		final Label label = new Label(parent, SWT.NONE);
		label.setText("Plugin dependencies");
		final Composite row = new Composite(parent, SWT.NONE);
		row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = layout.marginWidth = 0;
		row.setLayout(layout);
		pluginPaths = new Text(row, SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY | SWT.MULTI);
		pluginPaths.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData) pluginPaths.getLayoutData()).heightHint = 45;
		pluginPaths.setToolTipText("Required non-standard Java plugins are included automatically; review exact host requirements and unsupported extras.");
		// Must follow the creation of pluginPaths, which it writes into.
		updateDependencies();
		final Composite buttons = new Composite(row, SWT.NONE);
		buttons.setLayout(new GridLayout());
		final Button details = new Button(buttons, SWT.PUSH);
		details.setText("Review dependencies...");
		details.setEnabled(dependencyError == null);
		// The review dialog receives only the non-standard dependencies.
		details.addListener(SWT.Selection, event -> new PackageDependenciesDialog(getShell(), custom).open());
	}

	/**
	 * Adds a label and a text field, filling two of the three content columns; multi-line fields
	 * get a top-aligned label indented by 3 pixels to line up with the first text line.
	 */
	private Text textField(final Composite parent, final String text, final int style) {
		final boolean multiline = (style & SWT.MULTI) != 0;
		final Label l = new Label(parent, SWT.NONE);
		l.setText(text);
		final GridData labelLayout = new GridData(SWT.LEFT, multiline ? SWT.TOP : SWT.CENTER, false, false);
		labelLayout.verticalIndent = multiline ? 3 : 0;
		l.setLayoutData(labelLayout);
		final Text t = new Text(parent, SWT.BORDER | style);
		final GridData textLayout = new GridData(SWT.FILL, multiline ? SWT.TOP : SWT.CENTER, true, false);
		textLayout.widthHint = convertWidthInCharsToPixels(38);
		t.setLayoutData(textLayout);
		return t;
	}

	private void createImageSection(final Composite parent) {
		final String imageHint = "Choose an image for the Home screen" + (format == Format.PACKAGE
				? " and splash screen.\nSplash artwork area: 570 x 560 px; use this size or a larger image with the same roughly 1:1 aspect ratio. Other aspect ratios are center-cropped, not stretched."
				: "");
		imageButton = new Button(parent, SWT.PUSH);
		imageButton.setText("Image (optional)");
		// Spans two rows so the button sits beside both the title and description fields.
		final GridData layout = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 2);
		layout.heightHint = 104;
		layout.widthHint = 104;
		imageButton.setLayoutData(layout);
		imageButton.setToolTipText(imageHint);
		// Frees the native preview image together with the button.
		imageButton.addDisposeListener(event -> {
			if (imagePreview != null) {
				imagePreview.dispose();
			}
		});
		final Menu menu = new Menu(imageButton);
		imageButton.setMenu(menu);
		removeImageItem = new MenuItem(menu, SWT.PUSH);
		removeImageItem.setText("Remove image");
		removeImageItem.setEnabled(false);
		// Resets the button to its empty state; imagePath becomes empty, which later means no
		// image.
		removeImageItem.addListener(SWT.Selection, event -> {
			imageButton.setImage(null);
			if (imagePreview != null) {
				imagePreview.dispose();
			}
			imagePreview = null;
			imagePath = "";
			imageButton.setText("Image (optional)");
			imageButton.setToolTipText(imageHint);
			removeImageItem.setEnabled(false);
		});
		imageButton.addListener(SWT.Selection, event -> {
			final FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
			dialog.setFilterExtensions(new String[] { "*.png;*.jpg;*.jpeg;*.gif;*.bmp", "*.*" });
			final String path = dialog.open();
			if (path == null) {
				return;
			}
			try {
				final ImageData data = new ImageData(path);
				// Same 80-pixel scaling as restoreImage.
				final double scale = 80d / Math.max(data.width, data.height);
				final Image preview = new Image(imageButton.getDisplay(), data.scaledTo(
						Math.max(1, (int) Math.round(data.width * scale)),
						Math.max(1, (int) Math.round(data.height * scale))));
				imageButton.setImage(preview);
				imageButton.setText("");
				imageButton.setToolTipText(path
						+ (format == Format.PACKAGE
								? "\nSplash artwork area: 570 x 560 px; use this size or a larger image with the same roughly 1:1 aspect ratio. Other aspect ratios are center-cropped, not stretched."
								: "")
						+ "\nClick to change; right-click to remove.");
				// The old preview is disposed only after the new one loads, so a failed load
				// leaves the previous image in place.
				if (imagePreview != null) {
					imagePreview.dispose();
				}
				imagePreview = preview;
				imagePath = path;
				removeImageItem.setEnabled(true);
				// Clears any earlier image error once a new image has loaded.
				setErrorMessage(null);
			} catch (IllegalArgumentException | SWTException e) {
				setErrorMessage("Unable to load image: " + e.getMessage());
			}
		});
	}

	private void createExperimentSection(final Composite parent) {
		final Label label = new Label(parent, SWT.NONE);
		label.setText(availableExperiments.length == 1 ? "Experiment" : "Experiments");
		label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		// A single experiment is shown as plain text and becomes the default; experiments stays
		// null.
		if (availableExperiments.length == 1) {
			final Label single = new Label(parent, SWT.NONE);
			single.setText(availableExperiments[0]);
			single.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			defaultExperiment = 0;
			return;
		}
		final Composite grid = new Composite(parent, SWT.NONE);
		grid.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		final GridLayout layout = new GridLayout(3, true);
		layout.marginHeight = layout.marginWidth = 0;
		grid.setLayout(layout);
		experiments = new Button[availableExperiments.length];
		// Experiments are distributed column by column over three columns
		final int rows = (availableExperiments.length + 2) / 3;
		for (int column = 0; column < 3; column++) {
			final Composite columnComposite = new Composite(grid, SWT.NONE);
			columnComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			final GridLayout columnLayout = new GridLayout();
			columnLayout.marginHeight = columnLayout.marginWidth = 0;
			columnComposite.setLayout(columnLayout);
			for (int index = column * rows; index < Math.min((column + 1) * rows, experiments.length); index++) {
				final Button b = new Button(columnComposite, SWT.CHECK | SWT.WRAP);
				b.setText(availableExperiments[index]);
				final GridData experimentLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
				experimentLayout.widthHint = convertWidthInCharsToPixels(18);
				b.setLayoutData(experimentLayout);
				b.addListener(SWT.Selection, event -> updateExperimentSelection());
				experiments[index] = b;
			}
		}
	}

	/**
	 * Returns the checked indices in ascending order, or {0} when there is only one experiment,
	 * since new int[1] is zero-filled.
	 */
	private int[] selectedExperimentIndices() {
		if (availableExperiments.length == 1) {
			return new int[1];
		}
		return IntStream.range(0, experiments.length).filter(i -> experiments[i].getSelection()).toArray();
	}

	/**
	 * A single checked experiment becomes the default automatically; otherwise an existing default
	 * survives only while its checkbox stays checked.
	 */
	private void updateExperimentSelection() {
		final int[] selected = selectedExperimentIndices();
		if (selected.length == 1) {
			defaultExperiment = selected[0];
		} else if (defaultExperiment >= 0 && !experiments[defaultExperiment].getSelection()) {
			defaultExperiment = -1;
		}
		if (defaultChoice != null) {
			// Entry 0 is the "None" choice and entry k is the k-th checked experiment; with
			// checked indices {1, 4} and default 4 the combo selects entry 2.
			defaultChoice.removeAll();
			defaultChoice.add("None - show selector");
			int selectedDefault = 0;
			for (int index = 0; index < selected.length; index++) {
				defaultChoice.add(availableExperiments[selected[index]]);
				if (selected[index] == defaultExperiment) {
					selectedDefault = index + 1;
				}
			}
			defaultChoice.select(selectedDefault);
			defaultChoice.setEnabled(selected.length > 1);
		}
		updateDefault();
		// Null while the button bar has not been created yet.
		final Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null) {
			ok.setEnabled(selected.length > 0);
		}
	}

	/**
	 * Without a default experiment the selector must be shown, so the checkbox is forced on and
	 * locked.
	 */
	private void updateDefault() {
		showHomeButton.setEnabled(defaultExperiment >= 0);
		if (defaultExperiment < 0) {
			showHomeButton.setSelection(true);
		}
	}

	private void createOptionsSection(final Composite parent) {
		final Label label = new Label(parent, SWT.NONE);
		label.setText("Default experiment");
		final Composite row = new Composite(parent, SWT.NONE);
		row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		final GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = layout.marginWidth = 0;
		row.setLayout(layout);
		defaultChoice = new Combo(row, SWT.DROP_DOWN | SWT.READ_ONLY);
		final GridData choiceLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
		choiceLayout.widthHint = convertWidthInCharsToPixels(24);
		defaultChoice.setLayoutData(choiceLayout);
		defaultChoice.addListener(SWT.Selection, event -> {
			final int selectionIndex = defaultChoice.getSelectionIndex();
			// Maps the combo entry back through the same ordered list used to fill it: entry k
			// gives selectedExperimentIndices()[k - 1], and entry 0 gives -1.
			defaultExperiment = selectionIndex <= 0 ? -1 : selectedExperimentIndices()[selectionIndex - 1];
			updateDefault();
		});
		showHomeButton = new Button(row, SWT.CHECK);
		showHomeButton.setText("Show selector at startup");
		showHomeButton.setToolTipText("Required when no default experiment is selected");
		// Runs before the button bar exists, so the OK state is set again in
		// createButtonsForButtonBar.
		updateExperimentSelection();
	}

	private void createApplicationOptions(final Composite parent) {
		final Label warning = new Label(parent, SWT.WRAP);
		warning.setText("Export a complete application instead of a playable model. Application signing and notarization remain your responsibility when distributing it.");
		final GridData layout = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		layout.widthHint = 500;
		warning.setLayoutData(layout);
		includeJdkButton = new Button(parent, SWT.CHECK);
		includeJdkButton.setText("Include JDK");
		includeJdkButton.setSelection(true);
		// The single-file option is not offered on macOS, so oneFileButton stays null there.
		if (!SystemInfo.isMac()) {
			oneFileButton = new Button(parent, SWT.CHECK);
			oneFileButton.setText("Export as a single-file executable");
			oneFileButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		}
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Choose destination...", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// Repeated now that the OK button exists, so it is disabled when no experiment is checked.
		updateExperimentSelection();
	}

	/**
	 * Package gives ".gamx"; a single file gives ".exe" on Windows and no suffix elsewhere;
	 * otherwise ".app.zip" on macOS and ".zip" on other systems.
	 */
	private String exportSuffix() {
		if (format == Format.PACKAGE) {
			return ".gamx";
		}
		if (oneFileButton != null && oneFileButton.getSelection()) {
			return SystemInfo.isWindows() ? ".exe" : "";
		}
		return SystemInfo.isMac() ? ".app.zip" : ".zip";
	}

	private String suggestedFileName() {
		// Replaces reserved and control characters with "_", drops trailing dots and spaces, then
		// export extensions: "Model.gaml." becomes "Model.gaml" and then "Model", and a blank
		// title gives "launcher".
		final String base = title.getText().trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
				.replaceFirst("[. ]+$", "")
				.replaceFirst(EXPORT_EXTENSIONS, "");
		return (base.isBlank() ? "launcher" : base) + exportSuffix();
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void okPressed() {
		// Validation failures are shown in the title area and keep the dialog open.
		try {
			if (format == Format.PACKAGE) {
				// Package export is refused when dependencies could not be resolved or when any
				// non-standard one cannot be embedded.
				if (dependencyError != null) {
					throw new IllegalArgumentException("Model dependencies could not be resolved: " + dependencyError);
				}
				for (final Dependency dependency : dependencies) {
					if (!dependency.standard() && !dependency.embeddable()) {
						throw new IllegalArgumentException(
								"Cannot include in the playable model " + dependency.id() + ": " + dependency.reason());
					}
				}
			}
			selectedExperiments = Arrays.stream(selectedExperimentIndices()).mapToObj(i -> availableExperiments[i])
					.toList();
			if (selectedExperiments.isEmpty()) {
				throw new IllegalArgumentException("Select at least one experiment.");
			}
			// Can only fail if the default is no longer among the checked experiments.
			if (defaultExperiment >= 0 && Arrays.stream(selectedExperimentIndices()).noneMatch(i -> i == defaultExperiment)) {
				throw new IllegalArgumentException("The default experiment must be selected for export.");
			}
			if (!imagePath.isBlank()) {
				final Path image = Path.of(imagePath);
				if (!Files.isRegularFile(image)) {
					throw new IllegalArgumentException("Choose a readable image file.");
				}
				// Decoding the image again fails with an SWTException when the file has become
				// unreadable since it was chosen; the decoded data is discarded.
				new ImageData(image.toString());
			}
		} catch (final IllegalArgumentException | SWTException e) {
			setErrorMessage(e.getMessage());
			return;
		}
		final FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setText(format == Format.PACKAGE ? "Export playable model" : "Export standalone application");
		final String suffix = exportSuffix();
		String suggestedName = suggestedFileName();
		if (!suffix.isEmpty()) {
			// On macOS only the last extension is used as filter and removed from the suggested name
			final String filter = SystemInfo.isMac() ? suffix.substring(suffix.lastIndexOf('.')) : suffix;
			dialog.setFilterExtensions(new String[] { "*" + filter });
			if (SystemInfo.isMac()) {
				suggestedName = suggestedName.substring(0, suggestedName.length() - filter.length());
			}
		}
		dialog.setFilterPath(destinationDirectory.toString());
		final String rememberedName = settings.get("fileName");
		// A remembered file name takes precedence over one derived from the current title; its export
		// extensions give way to the current suffix, so "Model.zip" is offered as "Model.exe" when a
		// single file is exported on Windows.
		dialog.setFileName(rememberedName == null || rememberedName.isBlank() ? suggestedName
				: rememberedName.replaceFirst(EXPORT_EXTENSIONS, "") + suffix);
		// Lets the native save dialog ask about overwriting the name the user picks.
		dialog.setOverwrite(true);
		final String path = dialog.open();
		if (path == null) {
			return;
		}
		try {
			final Path selected = Path.of(path).toAbsolutePath().normalize();
			// A root path has no file name, so it is rejected along with existing directories.
			if (selected.getFileName() == null || Files.isDirectory(selected)) {
				throw new IllegalArgumentException("The destination must be a file, not a directory.");
			}
			destinationDirectory = selected.getParent();
			final String name = selected.getFileName().toString();
			// Appends the suffix only when the chosen name does not already end with it, ignoring
			// case: "Model" becomes "Model.zip", while "model.ZIP" is kept.
			output = suffix.isEmpty() || name.toLowerCase(Locale.ROOT).endsWith(suffix) ? selected
					: selected.resolveSibling(name + suffix);
			// The native overwrite prompt covered only the name as typed, so a file reached by
			// appending the suffix needs its own confirmation.
			if (!output.equals(selected) && Files.exists(output) && !MessageDialog.openQuestion(getShell(),
					"Replace existing export?", "The file already exists:\n" + output + "\n\nReplace it?")) {
				return;
			}
		} catch (final IllegalArgumentException e) {
			setErrorMessage("Invalid export destination: " + e.getMessage());
			return;
		}
		// For PACKAGE both flags are false whatever the widgets show.
		includeJdk = format == Format.STANDALONE && includeJdkButton.getSelection();
		oneFile = format == Format.STANDALONE && oneFileButton != null && oneFileButton.getSelection();
		startupLabel = defaultExperiment < 0 ? "" : availableExperiments[defaultExperiment];
		// The title is trimmed while the description is kept exactly as typed.
		homeConfiguration = new LauncherConfiguration(title.getText().trim(), description.getText(),
				showHomeButton.getSelection(), startupLabel, imagePath);
		// Choices are saved only after a successful OK, so cancelling keeps the previous ones.
		saveChoices();
		super.okPressed();
	}

	private void saveChoices() {
		settings.put("title", title.getText());
		settings.put("description", description.getText());
		settings.put("image", imagePath);
		settings.put("destinationDirectory", destinationDirectory.toString());
		// Stored with its suffix; the next dialog strips export extensions from it and adds the
		// suffix then in effect.
		settings.put("fileName", output.getFileName().toString());
		settings.put("experiments", Arrays.stream(selectedExperimentIndices()).mapToObj(i -> availableExperiments[i])
				.toArray(String[]::new));
		// Empty when there is no default; restoreChoices ignores a blank value.
		settings.put("startupExperiment", startupLabel);
		settings.put("showHome", showHomeButton.getSelection());
		if (includeJdkButton != null) {
			settings.put("includeJdk", includeJdkButton.getSelection());
		}
		if (oneFileButton != null) {
			settings.put("oneFile", oneFileButton.getSelection());
		}
	}

	/**
	 * Returns the folder of the output file, which okPressed set.
	 */
	public String getOutputPath() { return output.getParent().toString(); }

	public String getOutputFileName() { return output.getFileName().toString(); }

	public boolean getIncludeJdk() { return includeJdk; }

	public boolean getOneFile() { return oneFile; }

	public String[] getSelectedExperiments() { return selectedExperiments.toArray(String[]::new); }

	/**
	 * A blank title falls back to the caller's default, and the startup experiment comes from the
	 * argument rather than from this dialog's startup choice.
	 */
	public LauncherConfiguration getLauncherConfiguration(final String defaultTitle, final String defaultExperiment) {
		return new LauncherConfiguration(
				homeConfiguration.title().isBlank() ? defaultTitle : homeConfiguration.title(),
				homeConfiguration.description(), homeConfiguration.showHome(), defaultExperiment,
				homeConfiguration.image());
	}

	public String getStartupExperiment() { return startupLabel; }

	public String getPackageId() { return exportedPackageId; }

	public String getPackageVersion() { return "1.0.0"; }

	/**
	 * Lists the files of dependencies marked automatic, in dependency order.
	 */
	public List<Path> getEmbeddedPlugins() {
		return dependencies.stream().filter(Dependency::automatic).map(Dependency::file).toList();
	}

	public Format getFormat() { return format; }

	/**
	 * Stores an unmodifiable copy; List.copyOf rejects a null list or null elements.
	 */
	public void setDependencies(final List<Dependency> packageDependencies) {
		dependencies = List.copyOf(packageDependencies);
	}

	public void setDependencyError(final String dependencyError) { this.dependencyError = dependencyError; }

	/**
	 * With 2 automatic plugins and 1 unsupported dependency the first line reads "2 additional
	 * plugins included automatically; 1 unsupported (export blocked)", and the second lists the
	 * ids of embeddable dependencies whose file is among the automatic ones.
	 */
	private void updateDependencies() {
		final List<Path> automatic = getEmbeddedPlugins();
		final long blocked = dependencies.stream().filter(dependency -> !dependency.standard() && !dependency.embeddable()).count();
		pluginPaths.setText(automatic.size() + " additional plugins included automatically" + (blocked == 0 ? ""
				: "; " + blocked + " unsupported (export blocked)") + "\n" + String.join(", ", dependencies.stream()
				.filter(dependency -> dependency.embeddable() && automatic.contains(dependency.file())).map(Dependency::id)
				.toList()));
	}

}
