/*
 * Turns a byte count into a short label in bytes, kilobytes, megabytes or gigabytes.
 */
package com.fennono.client;

import java.text.DecimalFormat;

public class Utils {
    public static final long SIZE_1K = 1024;
    public static final long SIZE_1M = 1024 * SIZE_1K;
    public static final long SIZE_1G = 1024 * SIZE_1M;

    public static final String UNIT_G = "G";
    public static final String UNIT_M = "M";
    public static final String UNIT_K = "K";
    public static final String UNIT_B = "B";

    /**
     * Format a raw storage value in byte into label such as 1.50M
     *
     * @param sizeInBytes the raw storage value
     * @return the label
     */
    public static String formatStorageSize(long sizeInBytes) {
        String sizeString = null;
        String unit;
        String size;
        // "#.00" always prints two decimals and omits a zero integer part, so 0.5 becomes ".50".
        final DecimalFormat format = new DecimalFormat("#.00");

        if (sizeInBytes < SIZE_1K) {
            if (sizeInBytes == 0) {
                // Special-cased because the pattern would turn zero into ".00".
                sizeString = "0" + UNIT_B;
            }
            else {
                // Small sizes still get two decimals; for example, 512 bytes becomes "512.00B".
                sizeString = format.format(sizeInBytes) + UNIT_B;
            }
        }
        else if (sizeInBytes < SIZE_1M) {
            unit = UNIT_K;
            // Integer division truncates, so 1536 bytes becomes "1K" with no decimals.
            size = String.valueOf(sizeInBytes / SIZE_1K);
            sizeString = size + unit;
        }
        else if (sizeInBytes < SIZE_1G) {
            unit = UNIT_M;
            // For example, 1572864 bytes divides to 1.5 and is shown as "1.50M".
            double f = sizeInBytes / ((double) SIZE_1M);
            size = format.format(f);
            sizeString = size + unit;
        }
        else {
            unit = UNIT_G;
            double f = sizeInBytes / ((double) SIZE_1G);
            size = format.format(f);
            sizeString = size + unit;
        }

        return sizeString;
    }
}
