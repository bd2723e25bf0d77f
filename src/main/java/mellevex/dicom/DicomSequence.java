package mellevex.dicom;

import java.util.ArrayList;

/**
 * The value of a sequence element (VR SQ): its items in order.
 */
public class DicomSequence extends ArrayList<DicomItem>
{
}
