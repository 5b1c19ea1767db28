/*
 * Keeps one process-wide set of four tag maps, each loaded from its own resource when present and
 * left empty otherwise. initialize must run first: it builds the instance, whose constructor
 * passes the resource provider to ResourceBase and then calls loadTables, and getInstance
 * afterwards returns that instance or throws X6F30. loadTables handles the C, E, B and F resources
 * in that order, reading each through TagLoader.loadTags and closing it before the next one opens,
 * while the static counters advance around each step.
 */
package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.listeners.ResourceProvider;

import java.io.BufferedReader;
import java.util.HashMap;

public final class TagRepository
        extends ResourceBase
{
    // Counters driving the opaque control-flow checks.
    private static int flowState = 0;
    private static int flowCounter = 1;
    private HashMap<Integer, Tag> tablesC;
    private HashMap<Integer, Tag> tablesE;
    private HashMap<Integer, Tag> tablesB;
    private HashMap<Integer, Tag> tablesF;
    private static TagRepository instance;
    /**
     * Holds the reader of the most recently opened resource; each load assigns it right before
     * handing it to TagLoader.
     */
    private BufferedReader resourceReader;

    private TagRepository(ResourceProvider resourceProvider)
            throws LibraryUncheckedException, LibraryCheckedException
    {
        // The provider reaches ResourceBase before loadTables runs, since hasResource,
        // openResource and closeResource are not defined in this class.
        super(resourceProvider);

        loadTables();
    }

    /**
     * Returns instance of type {@link TagRepository}
     *
     * @return instance.
     * @throws LibraryUncheckedException in case the type is not initialized.
     */
    public static final TagRepository getInstance()
            throws LibraryUncheckedException
    {
        // From flowState 0, low is 0 and mixed is 5, so counter becomes 5; after adding 72, next
        // is ~77 + 154 = 76.
        int state = flowState;
        int low = state & 5;
        int mixed = state ^ 5 | low;
        int sum = (low & mixed) + (mixed | low);
        int counter = sum % 128;
        flowCounter = counter;
        TagRepository current = instance;

        // Calling this before initialize, or after a first initialize whose constructor threw,
        // finds instance null and gives X6F30.
        if ( current == null ) {
            throw new LibraryUncheckedException(  ExceptionCode.X6F30);
        }

        counter += 72;
        int next = ~counter + (counter << 1);
        flowState = next % 128;
        return current;
    }

    public static final void initialize(ResourceProvider resourceProvider)
            throws LibraryUncheckedException, LibraryCheckedException
    {

        // Each call replaces any earlier instance and reloads all four tables; if the constructor
        // throws, no assignment happens and any previous instance stays in place.
        instance = new TagRepository( resourceProvider );

        int next = ((flowState ^ 0x14) + ((flowState & 0x14) << 1)) - 1;
        flowCounter = next % 128;

    }

    /**
     * Returns a map containing tag definitions.
     *
     * @return a map {@link HashMap}
     */
    public final HashMap<Integer,
                   Tag> getTablesF()
    {
        int counter = flowCounter;
        int sum = (counter & ~0x3f | ~counter & 0x3f) + ((counter & 0x3f) << 1);
        flowState = sum % 128;
        int high = (counter | 0x39) << 1;
        int low = -(counter ^ 0x39);
        int next = ((high | low) << 1) - (low ^ high);
        flowState = next % 128;
        if ( next % 2 != 0) {
            throw new ArithmeticException();
        }
        // Returns the repository's own map, not a copy, so changes made through it are seen by
        // every later caller; the other three getters do the same.
        return this.tablesF;
    }

    /**
     * Returns a map containing tag definitions.
     *
     * @return a map {@link HashMap}
     */
    public final HashMap<Integer,
                   Tag> getTablesC()
    {
        int next = flowState + 71;
        flowCounter = next % 128;
        if (next % 2 == 0)
            throw new ArithmeticException();
        return tablesC;
    }

    /**
     * Returns a map containing tag definitions.
     *
     * @return a map {@link HashMap}
     */
    public final HashMap<Integer,
                   Tag> getTablesE() {
        int sum = flowState + 49;
        int counter = sum % 128;
        flowCounter = counter;
        int next = (counter & 0xa) + (counter | 0xa) - 1;
        flowState = next % 128;
        return this.tablesE;
    }

    /**
     * Returns a map containing tag definitions.
     *
     * @return a map {@link HashMap}
     */
    public final HashMap<Integer,
                   Tag> getTablesB()
    {
        int counter = flowCounter;
        int sum = ((counter | 0x7d) << 1) - ~-(counter ^ 0x7d) - 1;
        flowState = sum % 128;
        if (sum % 2 != 0)
            throw new ArithmeticException();
        return tablesB;
    }

    private void loadTables()
            throws LibraryUncheckedException,
                   LibraryCheckedException
    {
        int start = flowState + 15;
        flowCounter = start % 128;
        // A missing resource yields an empty map rather than null, so after a completed load none
        // of the four getters returns null.
        if (!hasResource(ConfigHolder.tablesCResource))
        {
            tablesC = new HashMap<>();
            int state = flowState;
            int low = state & 0x4f;
            int high = -(-(state ^ 0x4f | low));
            int next = ((low | high) << 1) - (high ^ low);
            flowCounter = next % 128;
        }
        else {
            int sum = flowCounter + 4;
            int mixed = ~sum + (sum << 1);
            flowState = mixed % 128;
            // The reader is opened, kept in resourceReader and read fully by loadTags before
            // closeResource releases that resource, so only one resource is open at a time.
            tablesC = TagLoader.loadTags( resourceReader= openResource(ConfigHolder.tablesCResource));
            closeResource(ConfigHolder.tablesCResource);
            int next = flowState + 37;
            flowCounter = next % 128;
        }

        int afterE;
        // Both branches leave their counter result in afterE so a single store to flowCounter
        // follows.
        if (!hasResource(ConfigHolder.tablesEResource))
        {
            tablesE = new HashMap<>();
            int state = flowState;
            afterE = (state ^ 0x75) + ((state & 0x75) << 1);
        }
        else {
            int counter = flowCounter;
            int sum = ((counter | 0x40) << 1) - (counter ^ 0x40) - 1;
            flowState = sum % 128;
            tablesE = TagLoader.loadTags( resourceReader= openResource(ConfigHolder.tablesEResource));
            closeResource(ConfigHolder.tablesEResource);
            int state = flowState;
            int low = state & 0x7b;
            afterE = low - ~(state ^ 0x7b | low) - 1;
        }
        flowCounter = afterE % 128;

        if (!hasResource(ConfigHolder.tablesBResource))
        {
            tablesB = new HashMap<>();
            int counter = flowCounter;
            int low = counter & 0x7d;
            int high = counter ^ 0x7d | low;
            int next = (low ^ high) + ((high & low) << 1);
            flowState = next % 128;
        }
        else {
            int state = flowState;
            int next = (state ^ 0x7d) + ((state & 0x7d) << 1);
            flowCounter = next % 128;
            // The load and close of tablesB are the same on both sides of this parity test.
            if (next % 2 == 0) {
                tablesB = TagLoader.loadTags( resourceReader= openResource(ConfigHolder.tablesBResource));
                closeResource(ConfigHolder.tablesBResource);
                throw null;
            }
            tablesB = TagLoader.loadTags( resourceReader= openResource(ConfigHolder.tablesBResource)
            ); closeResource(ConfigHolder.tablesBResource);
        }

        if (!hasResource(ConfigHolder.tablesFResource))
        {
            tablesF = new HashMap<>();
            int next = flowState + 39;
            flowCounter = next % 128;
        }
        else {
            int state = flowState;
            int low = state & 0x61;
            int mixed = (state | 0x61) & ~low;
            int carry = -(-(low << 1));
            int next = ((mixed | carry) << 1) - (mixed ^ carry);
            flowCounter = next % 128;
            if (next % 2 == 0) {
                tablesF = TagLoader.loadTags( resourceReader= openResource(ConfigHolder.tablesFResource));
                closeResource(ConfigHolder.tablesFResource);
                throw new ArithmeticException();
            }
            tablesF = TagLoader.loadTags( resourceReader= openResource(ConfigHolder.tablesFResource));
            closeResource(ConfigHolder.tablesFResource);
        }
        // -2 - ~x is x - 1, so last is flowState + 103.
        int last = -2 - ~(flowState + 104);
        flowCounter = last % 128;
        if (last % 2 == 0)
            throw new ArithmeticException();
    }
}
