/*
 * One GPS sample: position, an optional elevation, and a time in epoch milliseconds.
 */
package hk.ellevan.app;

public class TrackPoint {
    public final double latitude;
    public final double longitude;
    public final Double elevation; // 部分 GPX 可能欠缺海拔資料。
    public final long recordedAt; // epoch milliseconds

    public TrackPoint(double latitude, double longitude, Double elevation, long recordedAt) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
        this.recordedAt = recordedAt;
    }
}
