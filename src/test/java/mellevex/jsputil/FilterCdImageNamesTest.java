package mellevex.jsputil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;

import java.io.File;

import org.junit.Test;

public class FilterCdImageNamesTest
{
    /** The CD listing shows the young images; an old one goes to cleanup.sh, which removes it. */
    @Test
    public void listsYoungImagesAndCleansUpOldOnes() throws Exception
    {
        File dir = new File(IMEnv.getEnv("CD_IMAGES"));
        dir.mkdirs();
        File young = new File(dir, "cdimg901.iso"), old = new File(dir, "cdimg902.iso"), other = new File(dir, "cdlog903.txt");
        long dayAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        for (File f : new File[] {young, old, other})
            f.createNewFile();
        old.setLastModified(dayAgo);
        other.setLastModified(dayAgo);
        try {
            assertArrayEquals(new String[] {"cdimg901.iso"}, dir.list(new FilterCdImageNames("cdimg*.iso")));
            assertFalse(old.exists());
            assertTrue(young.exists() && other.exists());
        } finally {
            young.delete();
            other.delete();
        }
    }
}
