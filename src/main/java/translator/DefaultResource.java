package translator;

/**
 * Base class of the resource editors.
 */
public abstract class DefaultResource {
}
