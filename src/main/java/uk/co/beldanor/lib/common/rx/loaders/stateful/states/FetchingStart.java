package uk.co.beldanor.lib.common.rx.loaders.stateful.states;

/**
 * Fetching start state class.
 */
public final class FetchingStart implements State {
}
