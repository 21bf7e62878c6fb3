package com.luciad.ux.start.classrunner;

import com.luciad.ux.common.util.Strings;
import com.luciad.ux.start.Index;
import com.luciad.ux.start.ProductInfo;
import com.luciad.ux.start.classrunner.vmoptions.ClassPathVMOption;
import com.luciad.ux.start.classrunner.vmoptions.VMOption;
import com.luciad.ux.start.classrunner.vmoptions.VMOptionFactory;
import com.luciad.ux.start.logging.LogService;
import com.luciad.ux.start.process.Handle;
import com.luciad.ux.start.process.ProcessManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Starts a class in a new Java Virtual Machine. The command line for the new JVM is assembled from the {@code .vmoptions} files in the
 * configuration directories, a set of preset VM options and the VM options given in the {@code JVM_ARGS} environment variable.
 *
 * @see ProcessManager
 */
public class ClassRunner {

  private static final Path CONFIG_DIR = Paths.get("config");
  private static final String JAVA_HOME = System.getProperty("java.home");
  private static final String JAVA = Strings.join(File.separator, new String[]{JAVA_HOME, "bin", "java"});
  /**
   * Only an exact "64" counts. A missing property or any other value means the 32-bit file names
   * are used.
   */
  private static final boolean IS_64BIT = "64".equals(System.getProperty("sun.arch.data.model"));
  private static final boolean IS_MACOS = "Mac OS X".equals(System.getProperty("os.name"));
  private static final String JVM_ARGS = System.getenv("JVM_ARGS");

  private final Path fInstallationRoot = ProductInfo.getInstance().getInstallationRoot();
  private final Map<String, String> fClassFriendlyNames = new HashMap<>();
  private final Map<String, Path> fClassHomes = new HashMap<>();
  private final List<VMOption> fJVMArgs;
  private final List<VMOption> fPresets;

  private final ProcessManager fProcessManager = ProcessManager.getInstance();
  private final LogService.Logger fLogger = LogService.getLogger();

  static {
    LogService.Logger logger = LogService.getLogger();
    String javaVersion = System.getProperty("java.version");
    String dataModel = System.getProperty("sun.arch.data.model");
    logger.info(String.format("Using %s (Java %s, %s-bit)", JAVA_HOME, javaVersion, dataModel));
    // The update check only runs for 1.7.x. Up to two digits after the last underscore are read,
    // so "1.7.0_51" gives 51, which is below 65 and triggers the warning. A 1.7 version with no
    // underscore also triggers it.
    if (javaVersion.startsWith("1.7.")) {
      int pos = javaVersion.lastIndexOf("_");
      if (pos < 0 || Integer.parseInt(javaVersion.substring(pos + 1, Math.min(pos + 3, javaVersion.length()))) < 65) {
        logger.warning("You are using an outdated Java version. Please update to the most recent version if you experience any problems.");
      }
    }
    if (JVM_ARGS != null) {
      logger.info("Picked up JVM_ARGS: " + JVM_ARGS);
    }
  }

  public ClassRunner() {
    this(false);
  }

  public ClassRunner(boolean standaloneMode) {
    if (JVM_ARGS != null) {
      // Each whitespace-separated token becomes its own option, so an option whose value contains
      // a space cannot be given through JVM_ARGS.
      fJVMArgs = Pattern.compile("\\s+").splitAsStream(JVM_ARGS.trim())
          .map(VMOptionFactory::parse)
          .collect(Collectors.toList());
    } else {
      fJVMArgs = Collections.emptyList();
    }
    fPresets = new ArrayList<>();
    if (!standaloneMode) {
      fPresets.add(VMOptionFactory.parse("-Dsamples.showReadmeAtStartup=false"));
    }
    // The relative value "lib/native" matches the installation root, which is also the directory
    // passed to startProcess.
    if (Files.isDirectory(fInstallationRoot.resolve("lib/native"))) {
      fPresets.add(VMOptionFactory.parse("-Dnut.nativeDir=lib/native"));
    }
  }

  /**
   * Register names and homes before runClass. The lookups happen while the command line is built.
   */
  public void registerName(String className, String friendlyName) {
    fClassFriendlyNames.put(className, friendlyName);
  }

  public void registerHome(String className, Path homeDir) {
    fClassHomes.put(className, homeDir);
  }

  /**
   * Disposes the process manager.
   */
  public void dispose() {
    fProcessManager.dispose();
  }

/**
   * Start the given fully qualified class name with the given arguments.
   *
   * @param args Must contain one non-empty fully qualified class name as the first element and optionally contain a variable amount of arguments.
   *
   * @throws NullPointerException      If {@code args} is {@code null}
   * @throws IndexOutOfBoundsException If {@code args} is empty.
   *
   * @see #runClass(String, String, List)
   */
  public static void run(List<String> args) throws Exception {
    // The first element is the class name, and the rest are passed on unchanged as program
    // arguments.
    run(args.get(0), args.subList(1, args.size()));
  }

  /**
   * This is the main method of this application. When this method is executed, the given {@code ClassName} will be started in different
   * JVM. Furthermore, the system will be blocked until the application has terminated.
   * <p>
   * The passed {@code arguments} will be passed to the new application, first resolving potential File references (see {@link #resolvePathArguments(List)}
   *
   * @param className The fully qualified class name of the class that will be executed.
   * @param arguments The arguments that will be passed on to the new application.
   */
  public static void run(String className, List<String> arguments) throws Exception {
    ClassRunner classRunner;
    String friendlyName = System.getProperty("lcd.app");
    String installationDir = System.getProperty("lcd.app.home");
    // Setting lcd.app selects non-standalone mode. A home is registered only if lcd.app.home is
    // non-empty.
    if (friendlyName != null) {
      classRunner = new ClassRunner(false);
      classRunner.registerName(className, friendlyName);
      if (installationDir != null && !installationDir.isEmpty()) {
        classRunner.registerHome(className, Paths.get(installationDir));
      }
    } else {
      classRunner = new ClassRunner(true);
    }

    Handle handle = classRunner.runClassChecked(className, arguments);
    // A null handle means the start failed and was already logged. This method then returns
    // without calling exit.
    if (handle != null) {
      // The child's exit code becomes this JVM's exit code.
      System.exit(classRunner.fProcessManager.waitFor(handle));
    }
  }

  /**
   * Every exception is logged and turned into a null return.
   */
  private Handle runClassChecked(String className, List<String> arguments) {
    Handle handle = null;
    try {
      handle = runClass(className, arguments);
    } catch (IOException ioe) {
      fLogger.error("I/O Error: " + ioe.getMessage(), ioe);
    } catch (Exception e) {
      fLogger.error(e.getMessage(), e);
    }
    return handle;
  }

  public Handle runClass(String className, List<String> arguments) throws IOException {
    // If the Index returns null, nothing is cached and the next call asks again.
    String friendlyName = fClassFriendlyNames.computeIfAbsent(className, Index.getInstance()::getSampleName);
    return runClass(className, friendlyName, arguments);
  }

  private Handle runClass(String className, String friendlyName, List<String> arguments) throws IOException {
    fLogger.info("Running " + className);
    // The order is fixed: the java executable, then VM options, then the main class, then program
    // arguments. VM options placed after the class would reach the program instead.
    List<String> args = new ArrayList<>();
    args.add(JAVA);
    // VM options
    getVMOptionsForClass(className, friendlyName).forEach(option -> option.collectInto(args));
    // Main class
    args.add(className);
    // Program arguments
    args.addAll(resolvePathArguments(arguments));
    fLogger.info(">>> " + Strings.join(" ", Strings.transform(args, Strings.quote())));

    return fProcessManager.startProcess(className, args, fInstallationRoot);
  }

  /**
   * Later steps overwrite earlier ones with the same key. Because values come from a HashMap, the
   * order of options on the command line does not follow the steps.
   */
  private Collection<VMOption> getVMOptionsForClass(String className, String friendlyName) {
    // Gather the VM options from various sources into a shared map.
    // VM options with the same key overwrite each other, in order.
    Map<String, VMOption> vmOptionsByKey = new HashMap<>();

    // 1. Read all .vmoptions files from the configuration directories
    resolveVMOptions(className).stream()
        .peek(path -> fLogger.debug("[VMOptions] Reading " + path))
        .flatMap(this::parseVMOptions)
        .forEach(option -> vmOptionsByKey.put(option.getKey(), option));

    // 2. Apply preset VM options
    fPresets.forEach(option -> vmOptionsByKey.put(option.getKey(), option));

    // 3. For macOS, fix the application name (dock)
    if (IS_MACOS && friendlyName != null) {
      VMOption dockNameOverrideOption = VMOptionFactory.parse("-Xdock:name=" + friendlyName);
      vmOptionsByKey.put(dockNameOverrideOption.getKey(), dockNameOverrideOption);
    }

    // 4. Set an empty java.library.path, but don't overwrite any custom settings.
    VMOption javaLibraryPathOption = VMOptionFactory.parse("-Djava.library.path=");
    // A java.library.path from a .vmoptions file or a preset is kept, but JVM_ARGS in step 6 still
    // replaces it.
    vmOptionsByKey.putIfAbsent(javaLibraryPathOption.getKey(), javaLibraryPathOption);

    // 5. Set the class path
    Path homeDir = fClassHomes.get(className);
    if (homeDir != null) {
      ClassPathVMOption classPathVMOption = (ClassPathVMOption) vmOptionsByKey.computeIfAbsent(ClassPathVMOption.KEY,key -> new ClassPathVMOption());
      classPathVMOption.insert(homeDir.resolve(CONFIG_DIR));
      classPathVMOption.insert(homeDir.toString() + "/lib/*");
    }

    // 6. Override VM options from the environment
    fJVMArgs.forEach(option -> vmOptionsByKey.put(option.getKey(), option));

    return vmOptionsByKey.values();
  }

  private Stream<VMOption> parseVMOptions(Path path) {
    try {
      return VMOptionFactory.parse(path).stream();
    } catch (IOException e) {
      fLogger.error("Failed to read [" + path + "]", e);
      return Stream.empty();
    }
  }

  /**
   * If an argument specifies an existing file by a relative path, the absolute path will be used instead.
   */
  private List<String> resolvePathArguments(List<String> arguments) {
    List<String> result = new ArrayList<>(arguments.size());
    for (int i = 0; i < arguments.size(); i++) {
      String argument = arguments.get(i);
      Path file;
      // Options, anything that is not an existing regular file, and absolute paths pass through
      // unchanged. Relative paths are checked against this JVM's working directory.
      if (argument.startsWith("-") || !Files.isRegularFile(file = Paths.get(argument)) || file.isAbsolute()) {
        result.add(argument);
        continue;
      }

      String path = file.toAbsolutePath().toString();
      // The logged index is 1-based.
      fLogger.debug(String.format("Resolved [%d] %s -> %s", i + 1, argument, path));
      result.add(path);
    }
    return result;
  }

  /**
   * Resolves the specified classname into a list of {@code vmoptions} paths.
   *
   * For example: <tt>samples.ux.road_following</tt>
   * <ul>
   * <li>config/samples/default.vmoptions</li>
   * <li>config/samples/ux/default.vmoptions</li>
   * <li>config/samples/ux/sample.vmoptions</li>
   * <li>config/samples/ux/road_following.vmoptions</li>
   * </ul>
   */
  private List<Path> resolveVMOptions(String className) {
    // Resolve the module-specific locations first, and only then try the global location.
    // This ensures that we can add global overrides at any time.
    List<Path> configDirs;
    Path homeDir = fClassHomes.get(className);
    if (homeDir != null) {
      // A home is resolved against the installation root. An absolute home replaces the root.
      configDirs = Arrays.asList(
          fInstallationRoot.resolve(homeDir).resolve(CONFIG_DIR),
          fInstallationRoot.resolve(CONFIG_DIR));
    } else {
      configDirs = Collections.singletonList(fInstallationRoot.resolve(CONFIG_DIR));
    }

    LogService.getLogger().debug("[VMOptions] Resolving from " + ClassPathVMOption.toString(configDirs));
    String[] tokens = className.split("\\.");
    List<Path> options = new ArrayList<>();
    // A class with no package leaves this empty, so only the sample and class files at the config
    // roots are looked up.
    Path dir = Paths.get("");
    // The last token is the simple class name, so it gets no default file. For a.b.C the order is
    // a/default, a/b/default, a/b/sample, a/b/C. Later files override earlier ones.
    for (int i = 0; i < tokens.length - 1; i++) {
      String pathToken = tokens[i];
      dir = dir.resolve(pathToken);
      addIfExists(configDirs, dir, "default", options);
    }
    addIfExists(configDirs, dir, "sample", options);
    addIfExists(configDirs, dir, tokens[tokens.length - 1], options);
    return options;
  }

  private void addIfExists(List<Path> bases, Path relativePath, String baseName, List<Path> paths) {
    // The home config is added before the global one for each level, so the global file overrides
    // it.
    for (Path base : bases) {
      Path dir = base.resolve(relativePath);
      // For example, default64.vmoptions is chosen over default.vmoptions.
      Path x64 = dir.resolve(baseName + "64.vmoptions");
      Path x32 = dir.resolve(baseName + ".vmoptions");
      // On a 64-bit VM, a 64-bit specific file takes precedence over the generic one
      if (IS_64BIT && Files.isRegularFile(x64)) {
        paths.add(x64);
        continue;
      }
      if (Files.isRegularFile(x32)) {
        paths.add(x32);
      }
    }
  }
}
