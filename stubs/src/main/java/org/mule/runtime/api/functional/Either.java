// Stand-in for the host's Either: a left or a right value.
package org.mule.runtime.api.functional;

import java.util.function.Consumer;

/**
 * Only apply() exists in this stub; the host's Either also offers isLeft(), getLeft() and
 * getRight().
 */
public final class Either<L, R>
{
    private final L left;
    private final R right;
    private final boolean isLeft;

    private Either(L left, R right, boolean isLeft)
    {
        this.left = left;
        this.right = right;
        this.isLeft = isLeft;
    }

    public static <L, R> Either<L, R> left(L value)
    {
        return new Either<>(value, null, true);
    }

    public static <L, R> Either<L, R> right(R value)
    {
        return new Either<>(null, value, false);
    }

    public void apply(Consumer<? super L> leftConsumer, Consumer<? super R> rightConsumer)
    {
        if (isLeft)
        {
            leftConsumer.accept(left);
        }
        else
        {
            rightConsumer.accept(right);
        }
    }
}
