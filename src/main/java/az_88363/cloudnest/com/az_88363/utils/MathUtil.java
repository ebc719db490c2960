/*
 * Static statistics helpers: population variance over an array, population standard deviation over
 * a list, and a mean kinetic temperature over readings offset by 273. The main method only prints
 * random sample values.
 */
package az_88363.cloudnest.com.az_88363.utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MathUtil {

    private static final double dmax = 999;
    private static final double dmin = 4.9E-324;//double最小值
    private static final int n = 100;//一维数组的元素个数


    public static void main(String[] args) {
        Random random = new Random();
        double[] x = new double[n];
        for(int i=0;i<n;i++ ){
            x[i] = Double.valueOf(Math.floor(random.nextDouble()*999));
            System.out.println(x[i]);
        }

        DecimalFormat df = new DecimalFormat("#,##0.00");
    }

    /**方差算法
     * @param x   数据数组
     * @return 该数组的方差
     */
    public static double Variance(double[] x) {
        int m=x.length;
        double sum=0;

        for(int i=0;i<m;i++){//求和
            sum+=x[i];
        }
        double dAve=sum/m;//求平均值
        double dVar=0;
        for(int i=0;i<m;i++){//求方差
            dVar+=(x[i]-dAve)*(x[i]-dAve);
        }
        // Divides by the count, not count minus one: for {1, 3} the mean is 2 and the result is (1
        // + 1) / 2 = 1. An empty array gives 0 / 0, which is NaN.
        return dVar/m;
    }
    public static double StandardDiviation(List<Double> x) {
        int m=x.size();
        double sum=0;
        for(int i=0;i<m;i++){//求和
            sum+=x.get(i);
        }
        double dAve=sum/m;//求平均值
        double dVar=0;
        for(int i=0;i<m;i++){//求方差
            double d = x.get(i)-dAve;
            dVar+=d*d;
        }
        // Same population formula as Variance, followed by the square root; an empty list yields
        // NaN.
        return Math.sqrt(dVar/m);
    }

    //平均动力学温度 (MKT)
    public static double mkt(List<Double> x){

        int m=x.size();
        List<Double> deltaHOverRT = new ArrayList<>();
        for(int i=0;i<m;i++){
            // Each reading is shifted by 273 and turned into 80 / ((t + 273) * 0.008314472); the
            // next loop takes exp of its negative.
            deltaHOverRT.add(80 / (( x.get(i) + 273 ) * 0.008314472));
        }
        List<Double> expTerms = new ArrayList<>();
        for(int i=0;i<m;i++){
            expTerms.add(Math.exp(deltaHOverRT.get(i) * -1));
        }
        double sum = 0;
        for(int i=0;i<m;i++){//求和
            sum+=expTerms.get(i);
        }
        double dAve=sum/m;//求平均值

        double negLnMean = -1 * Math.log(dAve);

        // The constant equals 80 / 0.008314472. For a single reading t, the mean is exp(-K / (t +
        // 273)), its negated log is K / (t + 273), r is t + 273, and t is returned. Any list of
        // equal readings returns that value, and an empty list gives NaN.
        double r = 9621.777546427482 /  negLnMean;

        return    r  - 273;
    }

}
