package uk.co.beldanor.lib.common.rx.loaders.stateful.states;

/**
 * A step of a load: FetchingStart, then FetchingComplete or FetchingError.
 */
public interface State {
}
