package app.watch;

/**
 * Estimates the time to the next manoeuvre from the distance samples of the notifications. The
 * fields hold the last known point; the speed of travel is kept across instructions, since a new
 * instruction only moves the point.
 */
public class DistanceTracker {
    public String instruction = "";
    /** The last known distance in metres. */
    public double distance;
    /** The time of the last known distance in milliseconds. */
    public long timestamp;
    /** Metres per second; 0 while no speed is known. */
    private double speed = 0;

    /**
     * Works out the speed from the last point to this sample when the time goes forward and the
     * distance goes down, then makes this sample the last point.
     */
    public synchronized void addSample(long timestamp, double distance) {
        if (timestamp > this.timestamp && distance < this.distance) {
            speed = (this.distance - distance) / ((timestamp - this.timestamp) / 1000.0);
        }
        this.timestamp = timestamp;
        this.distance = distance;
    }

    /**
     * Seconds until the distance reaches 0 at the known speed, or Double.MAX_VALUE while no speed
     * is known.
     */
    public synchronized double secondsRemaining() {
        if (speed <= 0) {
            return Double.MAX_VALUE;
        }
        return distance / speed;
    }
}
