/*
 * Drives the Word engine client through the jacob COM classes on a document whose content is the
 * plain text of its file. One test makes a template from LETTER, initialises it against the test
 * model and renames Status through TextEnginesTest's helpers. The other lists the tags in the
 * file, pairs each with a value and writes them back, then compares the file's text. The COM calls
 * sit between ComThread.InitMTA and ComThread.Release, with Word told to Quit before the release.
 */
package com.quarevan.shared.docengines;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Variant;
import com.quarevan.shared.TestModel;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Word runs through the COM stand-in in stubs/com/jacob, where a document is its file's text. */
class MSWordEngineClientTest
{
  /**
   * LETTER holds four tags: two plain ones, one with a quoted format after @ and a conditional IF
   * ... THEN SHOW tag with spaces around its operator.
   */
  private static final String LETTER = "Dear <<Order.Customer.Name>>,\nyour order is <<Order.Status>>, "
    + "total <<Order.Total@'0.00'>>.\n<<IF Order.Qty > 1 THEN SHOW Order.Qty>> items\n";

  @TempDir
  Path m_dir;

  @Test
  void templateGivesItsPathsAndIsRenamed() throws Exception
  {
    MSWordEngineClient engine = new MSWordEngineClient();
    DataPresentationTemplate template = engine.createDynamicTemplate("Letter", "letter.doc",
      LETTER.getBytes(StandardCharsets.UTF_8), m_dir.toString());
    engine.initialiseTemplate(template, TestModel.create());
    assertEquals(new HashSet(Arrays.asList("Order.Customer.Name", "Order.Status", "Order.Total", "Order.Qty")),
      TextEnginesTest.paths(template));

    // Only Status changes name, but each tag is written back in the engine's form: the format
    // follows a comma, and the conditional loses the spaces around >.
    assertEquals("Dear <<Order.Customer.Name>>,\nyour order is <<Order.State>>, total <<Order.Total,'0.00'>>.\n"
      + "<<IF Order.Qty>1 THEN SHOW Order.Qty>> items\n", TextEnginesTest.text(TextEnginesTest.renameStatus(engine, template)));
  }

  /** As the server fills a document: list the tags, then give one value per tag, in their order. */
  @Test
  void tagsAreListedAndFilled() throws Exception
  {
    File file = m_dir.resolve("letter.doc").toFile();
    Files.write(file.toPath(), LETTER.getBytes(StandardCharsets.UTF_8));
    ComThread.InitMTA();
    ActiveXComponent word = new ActiveXComponent("Word.Application");
    // Each WordTagInfo holds a tag's text and its place in the document: story type, range number,
    // section and header or footer flags.
    Vector infos = MSWordEngineClient.getTagsContents(file.getPath(), word);
    // One value per tag in LETTER's order; the fourth, 3, replaces the whole conditional tag.
    String[] values = {"Ann", "Open", "12.50", "3"};
    Vector tagValues = new Vector();
    for (int i = 0; i < infos.size(); i++)
    {
      MSWordEngineClient.WordTagInfo info = (MSWordEngineClient.WordTagInfo)infos.get(i);
      // Each value carries its tag's place fields, so replaceTagValues can find the tag it
      // replaces.
      tagValues.add(new MSWordEngineClient.WordTagValue(values[i], info.m_storyType, info.m_nextRangeNmb,
        info.m_sectionNmb, info.m_isHeader, info.m_isFooter));
    }
    MSWordEngineClient.replaceTagValues(file.getPath(), tagValues, null, word);
    word.invoke("Quit", new Variant[0]);
    ComThread.Release();

    assertEquals("Order.Customer.Name", ((MSWordEngineClient.WordTagInfo)infos.get(0)).m_tagContents);
    // The tag text is given without its << >> brackets and with the spaces kept as written.
    assertEquals("IF Order.Qty > 1 THEN SHOW Order.Qty", ((MSWordEngineClient.WordTagInfo)infos.get(3)).m_tagContents);
    assertEquals(4, infos.size());
    assertEquals("Dear Ann,\nyour order is Open, total 12.50.\n3 items\n",
      new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
  }
}
