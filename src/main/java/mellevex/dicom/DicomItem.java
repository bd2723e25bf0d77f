package mellevex.dicom;

import java.util.HashMap;
import java.util.Map;

/**
 * A DICOM data set or an item of a sequence: its elements by tag, each a value (String) or a
 * DicomSequence.
 */
public class DicomItem
{
    /**
     * Keyed by group << 16 | element, e.g. (0002,0010) is 0x00020010; a second put of the same tag
     * replaces the first.
     */
    private final Map<Integer, Object> m_elements = new HashMap<Integer, Object>();

    void put(int tag, Object value)
    {
        m_elements.put(tag, value);
    }

    /** The element's value, a String or a DicomSequence; null when the item has no such element. */
    public Object getElement(int group, int element)
    {
        return m_elements.get(group << 16 | element);
    }

    /**
     * The element's value, its bytes without the trailing padding (several values stay separated
     * by '\'); null when the item has no such element or it is a sequence.
     */
    public String getElementValue(int group, int element)
    {
        Object value = getElement(group, element);
        return value instanceof String ? (String) value : null;
    }
}
