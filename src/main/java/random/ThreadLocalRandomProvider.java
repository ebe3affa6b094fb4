package random;

import generator.RandomBase;

import runtime.ParamChecks;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Random source backed by the calling thread's ThreadLocalRandom, so no instance state is shared
 * between threads.
 */
public final class ThreadLocalRandomProvider extends RandomBase {
    @Override // generator.RandomBase
    public Random asJavaRandom() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        ParamChecks.checkValueNotNull(current, "current()");
        // The returned instance belongs to the calling thread and must not be handed to other
        // threads.
        return current;
    }

    @Override // generator.RandomBase
    public int nextInt2(int from, int until) {
        // until is exclusive; ThreadLocalRandom throws IllegalArgumentException unless from is
        // less than until.
        return ThreadLocalRandom.current().nextInt(from, until);
    }
}
