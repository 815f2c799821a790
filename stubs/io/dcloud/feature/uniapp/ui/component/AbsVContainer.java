package io.dcloud.feature.uniapp.ui.component;

/**
 * Stand-in for the uni-app host's parent container of a component; the component reads none of it.
 */
public class AbsVContainer {
}
