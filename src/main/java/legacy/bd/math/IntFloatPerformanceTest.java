/*
 * Times two ways of applying the same affine scale-and-shift to a million points: flat double
 * arrays, or CHR blocks of int offsets from a per-block base paired with float y values. run first
 * checks that both ways give exactly equal output, then times LOOP passes of each and prints how
 * much slower or faster the int/float way is as a percentage.
 */
package legacy.bd.math;

public class IntFloatPerformanceTest {
  private static final int LOOP = 100;
  private static final int LEN = 1000000;
  private static final int CHR = 25;
  /**
   * Added to xScale after each timed pass so every pass computes fresh values.
   */
  private static final double XSDELTA = 0.0000001;

  private double xScale;
  private double xTrans;
  private double yScale;
  private double yTrans;

  private double[] doublexes;
  private double[] doubleys;
  private int[][] intxes;
  private float[][] floatys;

  private double[] boundries;

  private double[] xdraw;
  private double[] ydraw;

  private boolean compare;


  /**
   * Block i of intxes holds 0, 1000, 2000 and so on, so boundries[i] + intxes[i][j] equals
   * doublexes[i * 40000 + j], since 1000000 splits evenly into 25 blocks. Each y is built as a
   * float before widening, so the float copies lose nothing and the exact comparison can pass.
   */
  public IntFloatPerformanceTest() {
    this.doublexes = new double[LEN];
    this.doubleys = new double[LEN];

    for (int i = 0; i < LEN; i++) {
      doublexes[i] = 1000 * i;
      doubleys[i] = 5f + (float)Math.random();
    }

    boundries = new double[CHR];
    for (int i = 0; i < CHR; i++) {
      boundries[i] = doublexes[(LEN / CHR) * i];
    }

    intxes = new int[CHR][];
    int[] ia = new int[(LEN / CHR)];
    for (int i = 0; i < ia.length; i++) {
      ia[i] = 1000 * i;
    }
    for (int i = 0; i < intxes.length; i++) {
      intxes[i] = new int[LEN / CHR];
      System.arraycopy(ia, 0, intxes[i], 0, ia.length);
    }

    int valInd = 0;
    this.floatys = new float[CHR][];
    for (int i = 0; i < CHR; i++) {
      floatys[i] = new float[LEN / CHR];
      for (int j = 0; j < floatys[i].length; j++) {
        floatys[i][j] = (float)doubleys[valInd++];
      }
    }
  }

  public static void main(String[] args) {
    IntFloatPerformanceTest instance = new IntFloatPerformanceTest();
    instance.run();
  }

  private void initializeTransform() {
    //initialize the scaling
    this.xScale = 0.0001;
    this.xTrans = 0.1;
    this.yScale = 20.5;
    this.yTrans = 0.2;
  }

  /**
   * With compare set, the new output must match the stored one element for element or an exception
   * is thrown.
   */
  private void replace(double[] x, double[] y) {
    if (compare) {
      if (x.length != xdraw.length || y.length != ydraw.length) {
        throw new RuntimeException();
      }
      
      for (int i = 0; i < x.length; i++) {
        if (x[i] != xdraw[i]) {
          throw new RuntimeException("i=" + i + " x=" + x[i] + " xdraw=" + xdraw[i]);
        }
      }
      
      for (int i = 0; i < y.length; i++) {
        if (y[i] != ydraw[i]) {
          throw new RuntimeException("i=" + i + " y=" + y[i] + " ydraw=" + ydraw[i]);
        }
      }
    }
    xdraw = x;
    ydraw = y;
  }
  
  private void run() {
    initializeTransform();
    transformDouble();
    
    // Checked once, against the double pass just run with the same transform.
    compare = true;
    transformIntFloat();
    compare = false;
    
    long dTime = loopDouble();
    
    // loopDouble raised xScale by LOOP * XSDELTA, so resetting it makes both loops use the same
    // scales.
    initializeTransform();
    long fTime = loopIntFloat();
    
    // Example: 200 ms for doubles and 230 ms for int/float gives ratio 15.0, printed as 15.0%.
    double ratio = ((double)(fTime - dTime)) / (double)dTime * 100;
    int floor = (int)Math.floor(ratio);
    int hundr = (int)((ratio - floor) * 100);
    System.out.println("doubles = " + dTime + " floats = " + fTime + " ratio = " + floor + "." + hundr + "%");
  }

  private long loopDouble() {
    long start = System.currentTimeMillis();
    for (int i = 0; i < LOOP; i++) {
      transformDouble();
      xScale += XSDELTA;
    }
    return System.currentTimeMillis() - start;
  }

  private void transformDouble() {
    double[] trX = new double[doublexes.length];
    double[] trY = new double[doublexes.length];
    for (int i = 0; i < doublexes.length; i++) {
      trX[i] = doublexes[i] * xScale + xTrans;
      trY[i] = doubleys[i] * yScale + yTrans;
    }
    replace(trX, trY);
  }

  private long loopIntFloat() {
    long start = System.currentTimeMillis();
    for (int i = 0; i < LOOP; i++) {
      transformIntFloat();
      xScale += XSDELTA;
    }
    return System.currentTimeMillis() - start;
  }

  private void transformIntFloat() {
    double[] trX = new double[LEN];
    double[] trY = new double[LEN];
    // Runs across all blocks so the output layout matches transformDouble's.
    int index = 0;
    for (int i = 0; i < CHR; i++) {
      double base = boundries[i];
      int[] currentX = intxes[i];
      float[] currentY = floatys[i];
      for (int j = 0; j < currentX.length; j++) {
        trX[index] = (base + currentX[j]) * xScale + xTrans;
        trY[index++] = currentY[j] * yScale + yTrans;
      }
    }
    replace(trX, trY);
  }
}
