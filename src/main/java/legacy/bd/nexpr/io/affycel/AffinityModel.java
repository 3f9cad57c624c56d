/*
 * Scores 25-base probes as a sum of per-position, per-base weights, and fits such weights from
 * array data. An instance holds a 25×4 weight table, either loaded from a four-line text file or
 * passed in. It scores a perfect-match sequence or its mismatch partner, whose middle base is
 * complemented. The static main builds a least-squares design from probe sequences and regresses
 * log2 mismatch intensities from a CEL file on it. It then prints per-base polynomial weight
 * curves in the same four-line layout the file constructor reads.
 */
package legacy.bd.nexpr.io.affycel;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import legacy.bd.math.LinearAlgebra;
import legacy.bd.nexus.io.affycel.CelData;

public class AffinityModel {

    /**
     * Indexed [position 0–24][base], with bases in index() order A, C, G, T.
     */
    private double[][] positionWeights;

    public AffinityModel(File f) throws IOException {
        positionWeights = new double[25][4];
        BufferedReader in = new BufferedReader(new FileReader(f));
        // Line i holds the 25 weights for base index i, so the file is transposed into
        // position-major storage.
        for (int i=0; i<4; i++) {
            String[] tokens = in.readLine().split("\t");
            if (tokens.length != 25) {
                throw new IOException("File " + f.getPath() + " is not a valid affinity file.  On line " +
                                                    (i+1) + " it has " + tokens.length + " entries but should have 25");
            }
            for (int j=0; j<25; j++) {
                try {
                    // Parsed as float, so stored values carry only float precision.
                    positionWeights[j][i] = Float.parseFloat(tokens[j]);
                } catch (NumberFormatException nfe) {
                    throw new IOException("File " + f.getPath() + " is not a valid affinity file.  On line " +
                                                         (i+1) + " not all of the entries are numbers");
                }
            }
        }
    }
    public AffinityModel(double[][] weights) {
        // The array is kept as given; it needs a row for each position scored and four columns.
        positionWeights = weights;
    }



    public double pmAffinity(String sequence) {
        return affinity(sequence, false);
    }

    public double mmAffinity(String sequence) {
        return affinity(sequence, true);
    }

    /**
     * Returns the perfect match affinity of entry i at [2*i] and the mismatch affinity at [2*i+1].
     */
    public double[] affinities(List<SequenceInfo> seqInfo) {
        // Two entries per probe, so an empty list yields an empty array.
        double[] result = new double[2*seqInfo.size()];
        for (int i=0; i<seqInfo.size(); i++) {
            result[2*i] = affinity( seqInfo.get(i).sequence, false );
            result[2*i+1] = affinity( seqInfo.get(i).sequence, true );
        }
        return result;
    }

    /**
     * Computes the affinity of the probe of length 25
     * @param sequence
     * @param invertMiddleBase if true then the base
     *        in position 12 is replaced with its base complement.
     * @return A real number that represents the "attraction between two molecules"
     */
    public double affinity(String sequence, boolean invertMiddleBase) {
        // Sequences longer than the table's rows run past it, and any letter other than A, C, G, T
        // throws from index().
        double total = 0;
        for (int i=0; i<sequence.length(); i++) {
            total += positionWeights[i][ index( sequence.charAt(i) ) ];
        }
        // Position 12's weight is swapped for its complement's: with 'A' there, weights[12][0] is
        // removed and weights[12][3] added; the sequence needs at least 13 bases.
        if (invertMiddleBase) {
            total -= positionWeights[12][ index( sequence.charAt(12) ) ];
            total += positionWeights[12][ index( complement(sequence.charAt(12)) ) ];
        }
        return total;
    }


    private static double[] extractMismatchValues(List<SequenceInfo> infos, CelData data) {
        double[] result = new double[infos.size()];
        double log2 = Math.log(2);
        for (int i=0; i<infos.size(); i++) {
            SequenceInfo entry = infos.get(i);
            // Intensities are row-major with cols per row, and the mismatch sits one row below its
            // perfect match: cols 10, x 3, y 4 gives PM index 43 and MM index 53.
            int pmIndex = data.cols*entry.y + entry.x;
            int mmIndex = pmIndex + data.cols;
            result[i] = Math.log( data.probes[mmIndex] ) / log2;
        }
        return result;
    }

    private static double[] extractMismatchCoefficients(SequenceInfo entry, int polyDegree) {
        // Row layout: an intercept, then polyDegree+1 polynomial terms in the offset i-12 for each
        // of A, C and G. T has no columns; it is encoded as minus one third of each of the other
        // three groups.
        double[] result = new double[1 + 3*(polyDegree+1)];
        String pmSequence = entry.sequence;
        result[0] = 1.0;
        for (int i=0; i<25; i++) {
            char c = pmSequence.charAt(i);
            // The row describes the mismatch probe, whose middle base is complemented.
            if (i == 12) {
                c = complement(c);
            }
            int index = index(c);
            if (index == 3) {
                for (int k=0; k<3; k++) {
                    int base = 1 + (polyDegree + 1)*k;
                    for (int j=0; j<=polyDegree; j++) {
                        result[base + j] -= Math.pow(i-12, j) / 3.0;
                    }
                }
            }
            else {
                int base = 1 + (polyDegree + 1) * index;
                for (int j=0; j<=polyDegree; j++) {
                    // Example with polyDegree 3: a C at position 14 adds 1, 2, 4, 8 to columns 5
                    // to 8.
                    result[base + j] += Math.pow(i-12, j);
                }
            }
        }
        return result;
    }

    private static int index(char c)
    {
        switch(c) {
            case 'A' : return 0;
            case 'C' : return 1;
            case 'G' : return 2;
            case 'T' : return 3;
            default :
                 throw new IllegalArgumentException("Unknown base " + c);
        }
    }

    private static char complement(char c) {
        switch(c) {
            case 'A' : return 'T';
            case 'C' : return 'G';
            case 'G' : return 'C';
            case 'T' : return 'A';
            default :
                 throw new IllegalArgumentException("Unknown base " + c);
        }
    }

    private static DoubleMatrix2D matrixCoefficients(List<SequenceInfo> info, int degree)
    {
        double[][] weights = new double[info.size()][];
        for (int  i=0; i<info.size(); i++) {
            weights[i] = extractMismatchCoefficients(info.get(i), degree);
        }
        DoubleMatrix2D result = new DenseDoubleMatrix2D(weights);
        // With degree 3 the matrix has 13 columns, so a printed rank below 13 means the
        // coefficients are not uniquely determined.
        System.out.println("rank for degree " + degree + " = " + LinearAlgebra.rank(result));
        return result;
    }

    public static void main(String[] args)
    {
        File seqFile = new File(args[0]);
        File celFile = new File(args[1]);
        // Arguments are a probe sequence table and a CEL file; the sequence list order fixes the
        // row order of both the design and the observations.
        List<SequenceInfo> info = SequenceInfo.load(seqFile);
        CelData data = new CelData(celFile);

        int degree = 3;
        DoubleMatrix2D matrix = matrixCoefficients(info, degree);
        DenseDoubleMatrix1D vs = new DenseDoubleMatrix1D(extractMismatchValues(info, data));
        DoubleMatrix1D result = LinearAlgebra.ordinaryLeastSquares(matrix, vs);
        DoubleMatrix1D diff = LinearAlgebra.subtract(LinearAlgebra.mult(matrix,result),vs);

        double error = 0.0;
        for (int i=0; i<diff.size(); i++) {
            double d = diff.get(i);
            error += d*d;
        }
        // T's coefficients are rebuilt as minus a third of A, C and G, matching the design
        // encoding; the intercept result.get(0) is left out of the printed curves.
        double[][] coefs = new double[4][degree+1];
        for (int i=0; i<3; i++) {
            int base = 1 + (degree+1) * i;
            for (int j=0; j<=degree; j++) {
                coefs[i][j] = result.get(base + j);
                coefs[3][j] -= coefs[i][j] / 3.0;
            }
        }

        for (int j=0; j<4; j++) {
            // Prints each base's polynomial at offsets -12 to 12, one tab-separated line per base
            // in A, C, G, T order.
            for (int i=0; i<25; i++) {
                if (i != 0) System.out.print("\t");
                System.out.print( evalPoly(coefs[j], i-12) );
            }
            System.out.println();
        }
    }

    private static float evalPoly(double[] c, double x) {
        double result = 0;
        // Horner evaluation with c[j] the coefficient of x^j: c = {1, 2} at x = 3 gives 2·3 + 1 =
        // 7.
        for (int i=c.length-1; i>=0; i--) {
            result = result*x + c[i];
        }
        return (float) result;

    }


}
