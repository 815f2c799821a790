package io.dcloud.feature.uniapp.ui.action;

/**
 * Stand-in for the uni-app host's description of a component on a page; the component reads none
 * of it.
 */
public class AbsComponentData {
}
