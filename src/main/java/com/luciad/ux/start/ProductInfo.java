/*
 * Works out, once per run, where the product is installed and which product name and version it
 * has. The installation root comes from the lcd.product.root system property if set; otherwise
 * from the location of the running code, where a jar file gives its folder and its embedded
 * product info. The lcd.product.name and lcd.product.version properties override the name and
 * version whatever the source, and both default to "(Unknown)". The docs index page is resolved
 * against the chosen root.
 */
package com.luciad.ux.start;

import com.luciad.ux.common.util.IOUtil;
import com.luciad.ux.start.logging.LogService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Provides basic product info.
 * <p>
 * Inspects the code source, so the results are only meaningful
 * when running from a jar file.
 * </p>
 */
public class ProductInfo {
  private static final String KEY_ROOT = "lcd.product.root";
  private static final String KEY_PRODUCT = "lcd.product.name";
  private static final String KEY_VERSION = "lcd.product.version";

  /**
   * Created on the first getInstance call and reused by every later call.
   */
  private static ProductInfo fInstance;

  private static final LogService.Logger fLogger = LogService.getLogger();

  private final Path fInstallationRoot;
  private final Path fIndexHTML;
  private final String fProductName;
  private final String fProductVersion;

  public static ProductInfo getInstance() {
    if (fInstance == null) {
      fInstance = new ProductInfo();
    }
    return fInstance;
  }

  private ProductInfo() {
    String root = System.getProperty(KEY_ROOT);
    String defProduct = "(Unknown)";
    String defVersion = "(Unknown)";
    // With the root overridden the jar is never read, so name and version stay "(Unknown)" unless
    // their own properties are set.
    if (root != null) {
      fLogger.debug("Installation root = " + root);
      fLogger.debug("Installation root overridden, product info not available");
      fInstallationRoot = Paths.get(root);
    } else {
      Path jar = getCodeSource();
      // Only a regular file is read as a jar; running from a directory of classes takes that
      // directory itself as the root.
      if (Files.isRegularFile(jar)) {
        Map<String, String> info = readProductInfo(jar);

        // Keys missing from the map, or an empty map from a failed read, leave the "(Unknown)"
        // defaults in place.
        defProduct = info.getOrDefault("Luciad-Product", defProduct);
        defVersion = info.getOrDefault("Luciad-Version", defVersion);

        fInstallationRoot = jar.getParent();
      } else {
        fLogger.debug("Not running from inside a jar archive, product info not available");
        fInstallationRoot = jar;
      }
    }

    // The system properties win over anything read from the jar.
    fProductName = System.getProperty(KEY_PRODUCT, defProduct);
    fProductVersion = System.getProperty(KEY_VERSION, defVersion);
    fIndexHTML = fInstallationRoot.resolve("docs/index.html");

    fLogger.info("Product = " + fProductName + ", version = " + fProductVersion);
  }

  private static Path getCodeSource() {
    try {
      return IOUtil.getCodeSource();
    } catch (IOException e) {
      fLogger.warning("Unable to determine code source, assuming current directory", e);
      // The fallback is the relative current directory, which then fails the regular-file check
      // and becomes the installation root.
      return Paths.get(".");
    }
  }

  public final Path getInstallationRoot() {
    return fInstallationRoot;
  }

  public final Path getIndexHTML() {
    return fIndexHTML;
  }

  public String getProductName() {
    return fProductName;
  }

  public String getProductVersion() {
    return fProductVersion;
  }

  @Override
  public String toString() {
    return fProductName + " " + fProductVersion;
  }

  /**
   * Returns the "Luciad-" keys of the jar's product info entry, or an empty map when there is no
   * such entry or reading fails.
   */
  private static Map<String, String> readProductInfo(Path jar) {
    try (JarFile jf = new JarFile(jar.toFile())) {
      // Try ProductInfo first, manifest is a fallback if that fails
      ZipEntry entry = jf.getEntry("META-INF/ProductInfo");
      // The manifest is read only when META-INF/ProductInfo is absent, not when it is present but
      // lacks the keys.
      if (entry == null) {
        entry = jf.getEntry("META-INF/MANIFEST.MF");
      }

      if (entry == null) {
        fLogger.warning("Packaging error, can't determine product or version");
      } else {
        fLogger.debug("Reading product info from " + jar.toAbsolutePath() + "!" + entry.getName());
        try (BufferedReader r = new BufferedReader(new InputStreamReader(jf.getInputStream(entry)))) {

          Map<String, String> info = new HashMap<>();
          String line;
          while ((line = r.readLine()) != null) {
            // The key ends at the first colon followed by one or more spaces, and the limit of 2
            // keeps any later ": " inside the value; "Luciad-Product: Foo" gives key
            // "Luciad-Product" and value "Foo".
            String[] parts = line.split(": +", 2);
            if (parts.length == 2 && parts[0].startsWith("Luciad-")) {
              info.put(parts[0], parts[1]);
            }
          }

          return info;
        }
      }
    } catch (IOException e) {
      fLogger.warning("Exception while reading product info", e);
    }

    return Collections.emptyMap();
  }
}
