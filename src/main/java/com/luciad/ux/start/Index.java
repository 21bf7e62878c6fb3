/*
 * Builds a single shared index of samples and components from samples/index.xml under the
 * installation root, keyed by lowercased main class and name. It answers lookups and keyword
 * searches over that index. Samples are read first so that component entries can link to them by
 * main class. A component counts as installed when the docs file named by its loader attribute
 * exists. If the file is missing the maps stay empty; a parse failure keeps whatever was read
 * before it.
 */
package com.luciad.ux.start;

import com.luciad.ux.common.util.Strings;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Index {

  private final Map<String, Component> fComponents = new HashMap<String, Component>();
  private final Map<String, Sample> fSamples = new HashMap<String, Sample>();
  private XPath fXPath;
  private static Index fInstance;

  /**
   * The instance is created on the first call and reused after; the constructor does all the file
   * reading.
   */
  public static Index getInstance() {
    if (fInstance == null) {
      fInstance =  new Index();
    }

    return fInstance;
  }

  private Index() {
    Path installationRoot = ProductInfo.getInstance().getInstallationRoot();
    Path index = installationRoot.resolve("samples/index.xml");

    if (!Files.isRegularFile(index)) {
      System.err.println("Product index not found, searching will not be possible");
      return;
    }

    // fXPath is set only here and cleared in the finally block, so node and nodes work only while
    // the constructor runs.
    fXPath = XPathFactory.newInstance().newXPath();

    try (InputStream indexFile = Files.newInputStream(index)) {
      // do not resolve external entities or DTDs
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document indexDocument = factory.newDocumentBuilder().parse(indexFile);
      // get samples
      for (Node node : nodes("/index/samples/sample", indexDocument)) {
        // A missing attribute or description element throws, and the catch then abandons the rest
        // of the parse. A later sample whose main differs only in case replaces an earlier one.
        Sample sample = new Sample(attribute(node, "main"), attribute(node, "name"), attribute(node, "type"), node("description", node).getTextContent().trim());
        fSamples.put(sample.fMain.toLowerCase(), sample);
      }

      // get components
      for (Node componentNode : nodes("/index/components/component", indexDocument)) {
        // The component is installed when docs/ followed by its loader value is a regular file
        // under the installation root.
        Component component = new Component(attribute(componentNode, "name"), node("description", componentNode).getTextContent().trim(), Files.isRegularFile(installationRoot.resolve("docs/" + attribute(componentNode, "loader"))));
        for (Node sampleNode : nodes("samples/sample", componentNode)) {
          // Component samples are looked up among those read from /index/samples. A main not
          // listed there is left out.
          Sample sample = fSamples.get(attribute(sampleNode, "main").toLowerCase());
          if (sample != null) {
            component.fSamples.add(sample);
          }
        }

        // Component names that differ only in case overwrite each other.
        fComponents.put(component.fName.toLowerCase(), component);
      }
    }
    catch (Exception e) {
      System.err.println("Couldn't read product index, searching will not be possible");
      return;
    }
    finally {
      fXPath = null;
    }
  }

  public String getSampleName(String aSampleMain) {
    final Sample sample = getSample(aSampleMain);
    if(sample != null){
      return sample.fName;
    }
    return null;
  }

  Collection<Component> getComponents() {
    return Collections.unmodifiableCollection(fComponents.values());
  }

  Component getComponent(String aName) {
    return fComponents.get(aName.toLowerCase());
  }

  Sample getSample(String aMain) {
    return fSamples.get(aMain.toLowerCase());
  }

  /**
   * Accepts a bare main class or text with the main class in brackets, as Sample.toString
   * produces: "Name [com.x.Main]" looks up com.x.Main. A trailing '[' gives null, and a missing
   * ']' uses everything after the '['.
   */
  Sample parseSample(String aSample) {
    aSample = aSample.trim();
    if (aSample.isEmpty()) {
      return null;
    }

    int start = aSample.indexOf('[');
    if (start < 0) {
      return getSample(aSample);
    }

    if (start == aSample.length() - 1) {
      return null;
    }

    int end = aSample.indexOf(']', start);
    if (end < 0) {
      return getSample(aSample.substring(start + 1));
    }

    return getSample(aSample.substring(start + 1, end));
  }

  /**
   * Only samples of installed components are included. The case-insensitive comparator on name
   * plus main merges a sample listed under several components into one entry.
   */
  Collection<Sample> getInstalledSamples() {
    Set<Sample> samples = new TreeSet<Sample>(new Comparator<Sample>() {
      @Override
      public int compare(Sample sample1, Sample sample2) {
        return (sample1.fName + sample1.fMain).compareToIgnoreCase(sample2.fName + sample2.fMain);
      }
    });

    for (Component component : fComponents.values()) {
      if (component.fInstalled) {
        samples.addAll(component.fSamples);
      }
    }

    return samples;
  }

  Collection<Sample> findSamples(Collection<String> aSearchQuery) {
    Collection<String> query = toLower(aSearchQuery);

    ArrayList<Sample> result = new ArrayList<Sample>();
    for (Index.Sample sample : fSamples.values()) {
      // Name and description are joined without a separator, so a term can match across the
      // boundary: "map" + "slayer" contains "pslayer". Every term must match, so an empty query
      // matches all samples.
      if (Strings.containsAll(sample.fName.toLowerCase() + sample.fDescription.toLowerCase(), query)) {
        result.add(sample);
      }
    }

    return result;
  }

  Collection<Sample> findSamplesByClassName(Collection<String> aSearchQuery) {
    Collection<String> query = toLower(aSearchQuery);

    ArrayList<Sample> result = new ArrayList<Sample>();
    for (Index.Sample sample : fSamples.values()) {
      if (Strings.containsAll(sample.fMain.toLowerCase(), query)) {
        result .add(sample);
      }
    }

    return result;
  }
  
  private static Collection<String> toLower(Collection<String> aQuery) {
    ArrayList<String> query = new ArrayList<String>(aQuery.size());
    for (String string : aQuery) {
      query.add(string.toLowerCase());
    }
    return query;
  }

  private Node node(String aXPath, Object aContext) throws XPathExpressionException {
    return (Node) fXPath.evaluate(aXPath, aContext, XPathConstants.NODE);
  }

  /**
   * The XPath is evaluated each time iterator() is called. An evaluation error yields an empty
   * iteration instead of an exception.
   */
  private Iterable<Node> nodes(final String aXPath, final Object aContext) throws XPathExpressionException {
    return new Iterable<Node>() {
      @Override
      public Iterator<Node> iterator() {
        try {
          return new NodeIterator((NodeList) fXPath.evaluate(aXPath, aContext, XPathConstants.NODESET));
        }
        catch (XPathExpressionException e) {
          return Collections.<Node>emptyIterator();
        }
      }
    };
  }

  private String attribute(Node aNode, String aName) {
    return aNode.getAttributes().getNamedItem(aName).getTextContent();
  }

  /**
   * Adapts a DOM NodeList to Iterator, reading the length once; remove is unsupported.
   */
  private static class NodeIterator implements Iterator<Node> {

    private final NodeList fNodes;
    private final int fCount;
    private int fPosition;

    private NodeIterator(NodeList aNodes) {
      fNodes = aNodes;
      fCount = aNodes.getLength();
      fPosition = 0;
    }

    @Override
    public boolean hasNext() {
      return fPosition < fCount;
    }

    @Override
    public Node next() {
      return fNodes.item(fPosition++);
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  enum SampleType {
    GUI, CLI, SERVER;
  }

  /**
   * Sample is an inner class, so getComponents and isInstalled can scan the enclosing index's
   * components; each call walks every component.
   */
  class Sample {
    final String fMain;
    final String fName;
    final SampleType fType;
    final String fDescription;

    private Sample(String aMain, String aName, String aType, String aDescription) throws Exception {
      fMain = aMain;
      fName = aName;

      // The type test is case-sensitive, and any value other than "cli" or "server" becomes GUI.
      if ("cli".equals(aType)) {
        fType = SampleType.CLI;
      }
      else if ("server".equals(aType)) {
        fType = SampleType.SERVER;
      }
      else {
        fType = SampleType.GUI;
      }

      fDescription = aDescription;
    }

    Collection<Component> getComponents() {
      ArrayList<Component> components = new ArrayList<Component>();
      for (Component component : fComponents.values()) {
        // contains relies on Sample's inherited identity equality, which works because components
        // hold the same instances stored in fSamples.
        if (component.fSamples.contains(this)) {
          components.add(component);
        }
      }

      return components;
    }

    boolean isInstalled() {
      for (Component component : fComponents.values()) {
        if (component.fSamples.contains(this) && component.fInstalled) {
          return true;
        }
      }

      return false;
    }

    @Override
    public String toString() {
      return String.format("%s [%s]", fName, fMain);
    }
  }

  /**
   * fSamples starts empty, and the Index constructor fills it after the Component is built.
   */
  class Component {

    final String fName;
    final String fDescription;
    final boolean fInstalled;
    final Collection<Sample> fSamples;

    private Component(String aName, String aDescription, boolean aInstalled) throws Exception {
      fName = aName;
      fDescription = aDescription;
      fInstalled = aInstalled;
      fSamples = new ArrayList<Sample>();
    }
  }
}
