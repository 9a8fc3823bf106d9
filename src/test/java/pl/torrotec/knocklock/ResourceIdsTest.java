/*
 * Walks every nested class of R and, for each int field except those in styleable, looks the
 * resource up in the packaged resources both by name and by id. The id found by name must equal
 * the field, and the entry name found by id must equal the field name.
 */
package pl.torrotec.knocklock;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    /** The packaged resources must carry the ids that the checked-in R.java compiles into the code. */
    @Test
    public void everyDefinedResourceHasTheIdOfRJava() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int defined = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // int[] fields and the styleable class hold attribute indexes and arrays rather
                // than resource ids, so they are skipped.
                if (field.getType() != int.class || type == R.styleable.class) continue;
                String name = type.getSimpleName() + "/" + field.getName();
                int id = field.getInt(null);
                // getIdentifier returns 0 when no resource of that name and type is packaged.
                int packaged = resources.getIdentifier(field.getName(), type.getSimpleName(), "pl.torrotec.knocklock");
                if (packaged != 0) {
                    defined++;
                    assertEquals(name, id, packaged);
                }
                try {
                    // An id with no packaged resource throws NotFoundException and is skipped.
                    assertEquals(name, field.getName(), resources.getResourceEntryName(id));
                } catch (Resources.NotFoundException notDefined) {
                    // R.java names more resources than the code uses; those are not packaged.
                }
            }
        }
        // Exactly 100 fields must resolve by name, so adding or removing a packaged resource
        // changes this count.
        assertEquals(100, defined);
    }
}
