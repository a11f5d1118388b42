/*
 * Pairs a SceneData with a flag marking it ready to draw; the flag starts false.
 */
package com.norrivel.zalvalix;

public class SceneDataTransfer {

    public SceneData sceneData;
    public boolean isReadyForDraw;
    
    public SceneDataTransfer() {
    	sceneData = new SceneData();
    	isReadyForDraw = false;
    }
}
