package legacy.bd.math;

/**
 * A density formed as the weighted sum of component densities, pairing weights[i] with dists[i].
 * Weights are used as given, without normalizing. Both arrays are stored by reference.
 */
public class MixtureDistribution implements Distribution{
    private final double[] weights;
    private final Distribution[] dists;
    
    public MixtureDistribution(double[] distWeights,Distribution ... distributions){
        weights = distWeights;
        dists = distributions;
    }
    
    @Override
    public double pdf(double val){
        double total=0;
        // Iterates over weights.length, so dists needs at least that many entries.
        for(int i=0; i<weights.length; i++)
            total += weights[i]*dists[i].pdf(val);
        return total;
    }
    
    @Override
    public String toString(){
        // Produces text such as Mix[(0.5, A), (0.5, B)], using each component's own toString.
        StringBuilder buf = new StringBuilder();
        buf.append("Mix[");
        for(int i=0; i<weights.length; i++){
            buf.append("(");
            buf.append(weights[i]);
            buf.append(", ");
            buf.append(dists[i]);
            buf.append(")");
            if(i==weights.length-1)
                buf.append("]");
            else
                buf.append(", ");
        }
        return buf.toString();
    }
}
