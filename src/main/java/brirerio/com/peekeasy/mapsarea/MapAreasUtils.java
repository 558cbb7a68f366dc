/*
 * Converts between a circle's radius in meters and a point on its edge due east of the center, in
 * both directions.
 */
package brirerio.com.peekeasy.mapsarea;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class MapAreasUtils
{
    public static LatLng toRadiusLatLng(LatLng center, double radiusMeters)
    {
        // Dividing the distance by Earth's radius gives the angle, and dividing by cos(latitude)
        // widens it into longitude degrees. For example, 1000 m at 60° latitude gives 0.00899° /
        // 0.5 ≈ 0.018°. The result grows without bound near the poles.
        double radiusAngle = Math.toDegrees(radiusMeters /
                MapAreasConstants.RADIUS_OF_EARTH_METERS) /
                Math.cos(Math.toRadians(center.latitude));
        return new LatLng(center.latitude, center.longitude + radiusAngle);
    }

    public static double toRadiusMeters(LatLng center, LatLng radius)
    {
        float[] result = new float[1];
        Location.distanceBetween(center.latitude, center.longitude,
                radius.latitude, radius.longitude, result);
        return result[0];
    }
}
