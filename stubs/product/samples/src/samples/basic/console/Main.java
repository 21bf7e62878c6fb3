// Stand-in command-line sample program of the stand-in installation: prints a line.
package samples.basic.console;

public class Main {
  public static void main(String[] aArgs) {
    System.out.println("Console converter done");
  }
}
