/*
 * Supplies a text label for each list entry by index, based on the selected annotation kind. A
 * label comes from the entry's own text, from a user probe label column, or from the annotation
 * map.
 */
package legacy.bd.nexpr.ui.results;

import java.util.List;

import legacy.bd.nexcommon.annotations.AnnotationMap;
import legacy.bd.nexpr.UserProbeLabels;

public class AnnotationLabeler extends AbstractLabeler
{

    private List entries;

    private UserProbeLabels userProbeLabels;

    private AnnotationMap annotations;

    private boolean rowAggregated;

    private String annotationKind;


    public AnnotationLabeler( List listEntries, UserProbeLabels userLabels, AnnotationMap annotationMap )
    {
        entries = listEntries;
        userProbeLabels = userLabels;
        annotations = annotationMap;
    }

    /**
     * Changing the kind notifies listeners through fireStateChanged, so the labels can be fetched
     * again.
     */
    public void setAnnotationKind( String kind )
    {
        annotationKind = kind;
        fireStateChanged();
    }

    public String getLabel( int ind )
    {
        String probeName = entries.get( ind ).toString();
        // The sources are tried in a fixed order: the entry text when rows are aggregated, no kind
        // is set, or the kind is "Probe Ids"; then a user column named kind plus "(Clust)"; then a
        // user column named kind; and last the annotation map. For kind "Gene", "Gene(Clust)" is
        // checked before "Gene".
        if( rowAggregated || annotationKind == null || "Probe Ids".equals( annotationKind ) )
        {
            return probeName;
        }
        else if( userProbeLabels.columnNames().contains( annotationKind + "(Clust)" ) )
        {
            return userProbeLabels.label( probeName, annotationKind + "(Clust)" );
        }
        else if( userProbeLabels.columnNames().contains( annotationKind ) )
        {
            return userProbeLabels.label( probeName, annotationKind );
        }
        else
        {
            String val = annotations.getValue( probeName, annotationKind );
            // A probe with no annotation value gets an empty label instead of null.
            return val == null ? "" : val;
        }
    }
}
