/*
 * standardDeviation calls mean, then averages the squared deviations over the full count n (not
 * n−1) and takes the square root; an empty array gives NaN from 0/0.
 */
package com.pririria.util;

/**
 * 平均值與母體標準差 (只有一個樣本時為 0)。
 */
public class Statistics {

    public static double mean(Double[] values) {
        double sum = 0;
        for (Double value : values) {
            sum += value;
        }
        return sum / values.length;
    }

    public static double standardDeviation(Double[] values) {
        double mean = mean(values);
        double sum = 0;
        for (Double value : values) {
            sum += (value - mean) * (value - mean);
        }
        return Math.sqrt(sum / values.length);
    }
}
