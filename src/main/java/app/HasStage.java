/*
 * Exposes the scene2d Stage held by an implementing class.
 */
package app;

import com.badlogic.gdx.scenes.scene2d.Stage;

public interface HasStage {
    Stage getStage();
}
