package mellevex.dicom;

/**
 * A DICOM file read from a stream: the parser that holds its data set.
 */
public class DicomFile
{
    private final DicomParser m_parser;

    private DicomFile(DicomParser parser)
    {
        m_parser = parser;
    }

    /**
     * The parser is held as given; the data set is parsed only when first asked for.
     */
    public static DicomFile createDicomFile(DicomParser parser)
    {
        return new DicomFile(parser);
    }

    public DicomParser getDicomParser()
    {
        return m_parser;
    }
}
