/*
 * Empty abstract base for IntConsumer implementations; subclasses supply accept(int).
 */
package app.update;

import java.util.function.IntConsumer;

public abstract class ProgressConsumer implements IntConsumer {
}
