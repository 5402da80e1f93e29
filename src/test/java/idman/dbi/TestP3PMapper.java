package idman.dbi;

import java.util.Arrays;
import java.util.HashSet;

import junit.framework.TestCase;

/**
 * The P3P data schema shipped on the classpath, as P3PMapper reads it for registerSent/ReceivedData.
 */
public class TestP3PMapper extends TestCase {

  private static HashSet set(String[] a) {
    return new HashSet(Arrays.asList(a));
  }

  public void testCategoriesAreTheElementsOfCATEGORIES() {
    assertEquals(set(new String[] {"physical", "demographic"}), set(P3PMapper.getCategories("#user.name")));
  }

  public void testStructureReferencesAndExtensionSchema() {
    // user.home-info -> #contact, contact.postal -> #postal: categories and descriptions of the path
    assertEquals(set(new String[] {"physical", "demographic"}),
                 set(P3PMapper.getCategories("user.home-info.postal.street")));
    assertTrue(set(P3PMapper.getDescriptions("#user.home-info.postal.street")).contains("Street Address"));
    // data.xml adds to what base.xml defines
    assertTrue(set(P3PMapper.getDescriptions("user.birthplace.city")).contains("City"));
    assertTrue(set(P3PMapper.keys()).contains("user.department"));
  }

  public void testMisplacedHashGivesNothing() {
    assertEquals(0, P3PMapper.getCategories("user#name").length);
  }
}
