/*
 * Fixed-width bins laid over a heights array, with bin k starting at start + k·binWidth. Gistic
 * counts values into it, convolves the raw height arrays, and then reads tail sums back by
 * position.
 */
package legacy.bd.nexus.significance;

public class Histogram {
    

    private double binWidth;
    private double start;
    
    private double[] heights;
    
        /**
         * The bin count runs from floor(low/size) to floor(high/size)+1, leaving one spare bin
         * past high. For example, low 0, high 0.037 and size 0.01 give five bins covering
         * [0,0.05).
         */
        public Histogram(double nominalLow, double nominalHigh, double binSize) {
            if(nominalLow > nominalHigh) {
                throw new IllegalArgumentException("low (" + nominalLow +  ") greater than high (" + nominalHigh + ")");
            }
            
            
            int lowBinInd = (int) Math.floor(nominalLow / binSize);
            int highBinInd = (int) Math.floor(nominalHigh / binSize ) + 1;
            binWidth = binSize;
            start = lowBinInd * binSize;
            
            heights = new double[highBinInd - lowBinInd + 1];
        }
        
        /**
         * Uses the given array directly as bin 0 upward from position 0. This matches convolution
         * output, where index k means k·binSize.
         */
        public Histogram(double[] values, double binSize) {
            binWidth = binSize;
            start = 0;
            heights = values;
        }
        
        private Histogram(double startLoc, double binW, double[] bins) {
            start = startLoc;
            binWidth = binW;
            heights = bins;
        }
        
        
        /**
         * Increments the bin by one regardless of value. Positions outside the bins are dropped.
         */
        public void add(double position, double value) {
            int bin = bin(position);
            if(bin >= 0 && bin < heights.length) {
                heights[bin] += 1;
            }

        }
        
        /**
         * Returns the live array, so changes made by callers show in the histogram.
         */
        public double[] heights() {
            return heights;
        }
        
        /**
         * Positions below start give negative bins, and NaN gives -1, so callers can reject both
         * with a range check.
         */
        public int bin(double position) {
            if(Double.isNaN(position)) {
                return -1;
            }
            
            return (int)Math.floor((position - start) / binWidth);
        }
        
        public double position(int bin) {
            return start + (binWidth * bin) ;
        }
        
        
        /**
         * Bins before thresh's bin are summed into new bin 0, and thresh's bin onward is copied
         * starting at index 1. The result begins at position 0.
         */
        public Histogram thresholdValuesBelow(double thresh) {
                int zeroBin = bin(0);
                int threshBin = bin(thresh);
                double[] bins = new double[Math.max(heights.length - zeroBin, heights.length - threshBin + 1)];
                
                for(int i = 0; i < threshBin; i++) {
                    bins[0] += heights[i];
                }
                
                for(int i = threshBin; i < heights.length; i++) {
                    bins[i - threshBin + 1] = heights[i];
                }

                return new Histogram(0, binWidth, bins);
        }
    
        public double getHeightAt(double position) {
            if(Double.isNaN(position)) {
                return 0;
            }
            
            int bin = bin(position);
            if(bin >= 0 && bin < heights.length) {
                return heights[bin];
            }
           return 0;
        }
        
        public void normalize() {
            double total = 0;
            for(double d : heights) {
                total += d;
            }
            for(int i = 0; i < heights.length; i++) {
                heights[i] = heights[i] / total;
            }
        }
        
        
        /**
         * Entry i becomes the sum of heights from i to the end. For example, {0.5,0.3,0.2} becomes
         * {1.0,0.5,0.2}.
         */
        public Histogram highTailSum() {
            double[] result = new double[heights.length];
            double total = 0;
            for(int i = heights.length  - 1; i >=0 ; i--) {
                total += heights[i];
                result[i] = total;
            }
            return new Histogram(start, binWidth, result);
        }
    
}
