package app.speedtest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns the byte counts of all transfers into a speed per interval and an estimate that blends the
 * plain average towards a trimmed mean.
 */
public class SpeedEstimator {

    // Number of intervals the test duration is split into
    private static final int GRANULARITY = 28;

    public List<Long> timestamps = new ArrayList<>();
    public List<Double> speeds = new ArrayList<>();
    public List<Double> sortedSpeeds = new ArrayList<>();
    public List<Double> averages = new ArrayList<>();
    public double estimate;

    /**
     * Expects values sorted high to low, so the mean leans to the faster intervals. It skips the
     * two highest and the lowest third: with 8 values, end is 4, so it returns (v2 + v3) / 2.
     */
    public static double biasedTrimmedMean(List<Double> values) {
        if(values.size() < 4) {
            return -1.0D;
        } else {
            double sum = 0.0D;
            double count = 0.0D;
            double end = Math.ceil((values.size() - 2) * 0.6666667F);

            for(int i = 2; i < end; ++i) {
                sum += values.get(i);
                ++count;
            }

            return sum / count;
        }
    }

    /**
     * Applied to the speeds in time order, this skips the first two intervals and about the last
     * third. With 8 values it returns (v2 + v3) / 2.
     */
    public static double trimmedMean(List<Double> values) {
        if(values.size() < 4) {
            return -1.0D;
        } else {
            double end = Math.ceil((values.size() - 2) * 0.6666667F);
            double count = 0.0D;
            double sum = 0.0D;

            for(int i = 2; i < end; ++i) {
                sum += values.get(i);
                ++count;
            }

            return sum / count;
        }
    }

    /**
     * Duration is in ms. For a full-size run it is replaced by the latest end (start offset plus
     * duration) of any transfer, and is at least 1.
     */
    public static SpeedEstimator estimateSpeed(List<TransferThread> transfers, long duration, boolean fullSize, boolean linear) {
        SpeedEstimator result = new SpeedEstimator();
        if(fullSize) {
            duration = 1L;

            for(int i = 0; i < transfers.size(); ++i) {
                long start = transfers.get(i).getStartOffset();
                duration = Math.max(duration, transfers.get(i).getDuration() + start);
            }
        }

        // Durations under 28 ms give a zero step and an empty result with estimate 0.
        long step = duration / GRANULARITY;
        long previousBytes = 0L;
        if(step == 0L) {
            return result;
        }

        // Lowest non-zero speed seen so far
        double lowest = Double.MAX_VALUE;
        // Intervals without any transfer at the end of the series
        int trailingZeros = 0;
        // Last non-zero speed
        double lastSpeed = 0.0D;
        double speedSum = 0.0D;
        long time = 0L;
        // The check comes before the increment, so the last interval ends past the duration. With
        // 2800 ms and a 100 ms step, times run 100 to 2900.
        while(time <= duration) {
            time += step;
            double progress = (float) time / duration;

            long bytes = 0L;
            for(int i = 0; i < transfers.size(); ++i) {
                bytes += transfers.get(i).getBytesAt(time);
            }

            // Speed over the last interval in Mbit/s
            double speed = ((double) bytes - previousBytes) / step * 8.0D / 1000.0D;
            speedSum += speed;
            result.timestamps.add(time);
            result.speeds.add(speed);
            result.sortedSpeeds.add(speed);
            // Re-sorted high to low after every interval, as biasedTrimmedMean expects.
            Collections.sort(result.sortedSpeeds);
            Collections.reverse(result.sortedSpeeds);

            double average = speedSum / result.speeds.size();
            double trimmed;
            if(!linear) {
                trimmed = trimmedMean(result.speeds);
            } else {
                trimmed = biasedTrimmedMean(result.sortedSpeeds);
            }

            // Blend towards the trimmed mean as the test progresses
            if(trimmed != -1.0D && trimmed > average) {
                average = (1.0D - progress) * average + trimmed * progress;
            }

            result.averages.add(average);
            if(speed == 0.0D) {
                ++trailingZeros;
            } else {
                lastSpeed = speed;
                if(speed < lowest) {
                    lowest = speed;
                }
                trailingZeros = 0;
            }

            previousBytes = bytes;
        }

        // Drop the trailing intervals in which nothing was transferred
        for(int i = 0; i < trailingZeros; ++i) {
            result.speeds.remove(result.speeds.size() - 1);
            result.timestamps.remove(result.timestamps.size() - 1);
            result.averages.remove(result.averages.size() - 1);
            result.sortedSpeeds.remove(result.sortedSpeeds.size() - 1);
        }

        // Nothing was transferred: the result stays empty with estimate 0.
        if(result.speeds.isEmpty()) {
            return result;
        }

        // The last entry of the descending list holds the smallest value. Timestamps and averages
        // keep this interval; the sum no longer counts it.
        if(lastSpeed == lowest && result.speeds.size() > 10) {
            speedSum -= result.speeds.remove(result.speeds.size() - 1);
            result.sortedSpeeds.remove(result.sortedSpeeds.size() - 1);
        }

        double average = speedSum / result.speeds.size();
        double trimmed;
        if(!linear) {
            trimmed = trimmedMean(result.speeds);
        } else {
            trimmed = biasedTrimmedMean(result.sortedSpeeds);
        }

        // With this cap the blend below never applies, so in linear mode the estimate is always
        // the plain average.
        if(trimmed > average && linear) {
            trimmed = average;
        }

        double progress;
        if(fullSize) {
            progress = 1.0D;
        } else if(result.timestamps.size() > 0) {
            progress = (float) result.timestamps.get(result.timestamps.size() - 1) / duration;
        } else {
            progress = 0.0D;
        }

        result.estimate = trimmed != -1.0D && trimmed > average
                ? (1.0D - progress) * average + trimmed * progress
                : average;
        return result;
    }
}
