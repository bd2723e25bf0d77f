package mellevex.dicom;

import java.util.Arrays;
import java.util.List;

/**
 * Parses a DICOM stream held in a String of one char a byte (ISO-8859-1, as Helper.readTextFile
 * reads a file): a file of the DICOM file format (128-byte preamble, "DICM", meta information),
 * whose data set is read in the transfer syntax that the meta information names (implicit or
 * explicit VR, little or big endian), or a bare data set in implicit or explicit VR little endian.
 * A sequence, and an element of unknown VR whose value is made of items, becomes a DicomSequence;
 * the fragments of encapsulated pixel data are skipped; any other value is kept as its bytes,
 * without the trailing padding (spaces or NULs).
 */
public class DicomParser
{
    /**
     * A length of all ones: the value or item runs up to its delimitation item instead.
     */
    private static final long UNDEFINED = 0xFFFFFFFFL;
    /** The VRs whose value length takes 4 bytes in explicit VR. */
    private static final List<String> LONG_VRS =
        Arrays.asList("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");

    private final String m_raw;
    private DicomItem m_dataset;
    private int m_pos;
    private boolean m_explicit = true;
    private boolean m_bigEndian;

    public DicomParser(String rawDicomStream)
    {
        m_raw = rawDicomStream;
    }

    /** The data set, with the meta information of a file, parsed on the first call. */
    public DicomItem getDataset()
    {
        if (m_dataset == null) {
            DicomItem dataset = new DicomItem();
            // A stream under 132 chars has no "DICM" there and is read as a bare data set.
            if (m_raw.startsWith("DICM", 128)) {
                m_pos = 132;
                // The defaults, explicit VR little endian, are still in force while the group 0002
                // meta information is read; reading stops at the first element of another group.
                while (m_pos < m_raw.length() && number(m_pos, 2) == 2)
                    readElement(dataset);
                String syntax = dataset.getElementValue(2, 0x10);
                // Only the first UID reads as implicit VR and only the second as big endian; any
                // other or missing syntax stays explicit VR little endian.
                m_explicit = !"1.2.840.10008.1.2".equals(syntax);
                m_bigEndian = "1.2.840.10008.1.2.2".equals(syntax);
            } else {
                // Explicit VR when bytes 4 and 5, where a VR would stand, are two capital letters;
                // a stream under 6 chars throws StringIndexOutOfBoundsException.
                m_explicit = isLetter(4) && isLetter(5);
            }
            // Goes on from 132 after the meta information, or from 0, in the syntax chosen above.
            readItem(dataset, m_raw.length());
            m_dataset = dataset;
        }
        return m_dataset;
    }

    private boolean isLetter(int pos)
    {
        return m_raw.charAt(pos) >= 'A' && m_raw.charAt(pos) <= 'Z';
    }

    /** The unsigned number of size bytes at pos. */
    private long number(int pos, int size)
    {
        long n = 0;
        for (int i = 0; i < size; i++)
            n |= (long) (m_raw.charAt(pos + i) & 0xFF) << 8 * (m_bigEndian ? size - 1 - i : i);
        return n;
    }

    /** Reads the elements of an item up to end or up to its delimitation item. */
    private void readItem(DicomItem item, long end)
    {
        while (m_pos < end && readElement(item))
            ;
    }

    /** Reads one element into item; false at an item delimitation. */
    private boolean readElement(DicomItem item)
    {
        int group = (int) number(m_pos, 2), element = (int) number(m_pos + 2, 2);
        String vr = null;
        long length;
        m_pos += 4;
        // Item and delimitation tags (group FFFE) carry no VR even in explicit VR: a 4-byte length
        // follows the tag.
        if (m_explicit && group != 0xFFFE) {
            vr = m_raw.substring(m_pos, m_pos + 2);
            boolean longLength = LONG_VRS.contains(vr);
            // A long VR has two reserved bytes after it, so its header is 12 bytes with the length
            // at +8; a short VR's header is 8.
            length = longLength ? number(m_pos + 4, 4) : number(m_pos + 2, 2);
            m_pos += longLength ? 8 : 4;
        } else {
            length = number(m_pos, 4);
            m_pos += 4;
        }
        // Only the header of a group FFFE element is read; E00D ends the item, any other lets
        // reading go on.
        if (group == 0xFFFE)
            return element != 0xE00D;
        int tag = group << 16 | element;
        boolean unknown = vr == null || "UN".equals(vr);
        // Without a VR, or with UN, a value is a sequence when its length is undefined or it
        // begins with an item tag (FFFE,E000).
        if ("SQ".equals(vr) || unknown && (length == UNDEFINED
                || length >= 8 && number(m_pos, 2) == 0xFFFE && number(m_pos + 2, 2) == 0xE000)) {
            item.put(tag, readSequence(length, true));
        } else if (length == UNDEFINED) {
            readSequence(length, false);
        } else {
            int end = m_pos + (int) length;
            // Trailing spaces and NULs are dropped from the stored value only; m_pos still moves
            // the full length.
            while (end > m_pos && (m_raw.charAt(end - 1) == ' ' || m_raw.charAt(end - 1) == 0))
                end--;
            item.put(tag, m_raw.substring(m_pos, end));
            m_pos += (int) length;
        }
        return true;
    }

    /** Reads the items of a sequence, or skips them (fragments) when items is false. */
    private DicomSequence readSequence(long length, boolean items)
    {
        DicomSequence sequence = new DicomSequence();
        // With an undefined length the loop ends only at the sequence delimitation (FFFE,E0DD).
        long end = length == UNDEFINED ? Long.MAX_VALUE : m_pos + length;
        while (m_pos < end) {
            // Each item header is 8 bytes, tag and 4-byte length, in any VR; only the element
            // number is looked at.
            int element = (int) number(m_pos + 2, 2);
            long itemLength = number(m_pos + 4, 4);
            m_pos += 8;
            if (element == 0xE0DD)
                break;
            if (items) {
                DicomItem item = new DicomItem();
                // An undefined item length reads until the item delimitation that readElement
                // reports.
                readItem(item, itemLength == UNDEFINED ? Long.MAX_VALUE : m_pos + itemLength);
                sequence.add(item);
            } else {
                // A fragment is passed over by its length.
                m_pos += (int) itemLength;
            }
        }
        return sequence;
    }
}
