// Stand-in sample program of the stand-in installation: prints its arguments and the greeting that
// a .vmoptions file gives it, then exits with the status given as -Dsample.exit.
package samples.basic.viewer;

public class Main {
  public static void main(String[] aArgs) {
    System.out.println("Viewer arguments: " + String.join(" ", aArgs));
    System.out.println("Greeting: " + System.getProperty("sample.greeting"));
    System.exit(Integer.getInteger("sample.exit", 0));
  }
}
