/*
 * A subclass that only passes a PipelineConfig to its parent's constructor and adds no behaviour.
 */
package text.recognizer;

import config.PipelineConfig;

public final class PipelineAdapter extends com.google.android.libraries.vision.visionkit.pipeline.alt.b_2 {
	public PipelineAdapter(PipelineConfig napkinPipelineConfig) {
		super(napkinPipelineConfig);
	}
}
