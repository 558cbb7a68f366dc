/*
 * Callback receiving one Boolean, named clickedOnTag, per click.
 */
package brirerio.com.peekeasy;

public interface ClickListener {

     void onClick(Boolean clickedOnTag);

}
