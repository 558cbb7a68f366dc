/*
 * Mean Earth radius in meters, used to convert distances into angles.
 */
package brirerio.com.peekeasy.mapsarea;

public class MapAreasConstants
{
    public static final double RADIUS_OF_EARTH_METERS = 6371009;
}
