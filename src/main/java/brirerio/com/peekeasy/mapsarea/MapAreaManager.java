package brirerio.com.peekeasy.mapsarea;

/**
 * Type of AddModifyLocationRangeActivity's circleManager field, which is never set or called.
 */
public class MapAreaManager {
}
