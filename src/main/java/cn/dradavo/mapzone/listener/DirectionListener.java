package cn.dradavo.mapzone.listener;

/**
 * Hears that the compass direction changed (read it from GlobalParams.mDirectionCurrent).
 */
public interface DirectionListener {
	void onDirectionChanged();
}
