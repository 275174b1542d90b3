package com.telvorio.candidate.waveform;

import android.opengl.GLSurfaceView;

/**
 * This class should be implemented by the renderer and is referenced by the GLSurfaceView
 * 
 */
public abstract class WaveformVisualizerRenderer implements GLSurfaceView.Renderer {

    /** Background color */
    public abstract void setBackgroundColor(int color);

    /** Line color */
    public abstract void setLineColor(int color);

    /**
     * Set the current displayed volume of the visualizer
     * 
     * @param amplitude
     * 
     *            The amplitude of the signal to render
     */
    public abstract void setAmplitude(float amplitude);

}
