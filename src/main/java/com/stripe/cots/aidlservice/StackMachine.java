/*
 * Runs one integer opcode per call of execute against five typed stacks (int, long, float, double,
 * Object) that share a single stack pointer. Because the pointer is shared, one slot index names
 * the same position in every array, and a push onto any type moves the top for all of them.
 * Callers set the public inputs such as receiver and argumentCount, call execute once per opcode
 * in the order their sequence needs, then read intResult or objectResult. The constructors preload
 * operands into slots 8 to 11, while ordinary pushes grow upward from slot 0. A frame pointer,
 * placed by opcode 2, lets opcodes 3 and 16 read earlier slots one after another.
 */
package com.stripe.cots.aidlservice;

/* Small stack machine: each opcode works on the typed stacks and the result registers. */
public class StackMachine {
    public double doubleArgument;
    public long longArgument;
    public long longResult;
    /**
     * Written by opcodes 3 and 8, which both clear the object slot they read.
     */
    public Object objectResult;
    /**
     * Pushed by opcode 4, and installed by opcode 32 as the only entry at slot 0.
     */
    public Object receiver;
    /**
     * Read by opcode 2 to start the frame this many slots below the top, and pushed as an int by
     * opcode 13.
     */
    public int argumentCount;
    /**
     * Written by opcodes 6, 16, 19, 23, 49 and 55; opcodes 6, 19 and 49 store only 0 or 1 here.
     */
    public int intResult;
    public float floatArgument;
    public float floatResult;
    public double doubleResult;
    /**
     * Index of the next free slot in all five arrays, so the top element sits at stackPointer - 1;
     * popping below 0 or pushing past slot 11 throws ArrayIndexOutOfBoundsException.
     */
    private int stackPointer;
    /**
     * Starts at -1, so opcodes 3 and 16 throw ArrayIndexOutOfBoundsException until opcode 2 has
     * placed the frame; each read advances it by one, walking the frame upward.
     */
    private int framePointer;
    /**
     * Twelve slots per type. Object slots 8 and 9 and int slots 10 and 11 double as operand
     * registers filled by the constructors, so a ninth push from slot 0 overwrites the preloaded
     * object in slot 8.
     */
    private final int[] intStack = new int[12];
    private final long[] longStack = new long[12];
    private final float[] floatStack = new float[12];
    private final double[] doubleStack = new double[12];
    private final Object[] objectStack = new Object[12];

    /**
     * Every slot keeps its Java default of 0 or null, with an empty stack and no frame.
     */
    public StackMachine() {
        this.stackPointer = 0;
        this.framePointer = -1;
    }

    /**
     * Slot 8 is where opcodes 1 and 33 fetch this object from.
     */
    public StackMachine(Object first) {
        this.objectStack[8] = first;
        this.stackPointer = 0;
        this.framePointer = -1;
    }

    /**
     * Adds a second object in slot 9 beside the one in slot 8.
     */
    public StackMachine(Object first, Object second) {
        this.objectStack[8] = first;
        this.objectStack[9] = second;
        this.stackPointer = 0;
        this.framePointer = -1;
    }

    /**
     * Also preloads two ints into int slots 10 and 11.
     */
    public StackMachine(Object first, Object second, int firstInt, int secondInt) {
        this.objectStack[8] = first;
        this.objectStack[9] = second;
        this.intStack[10] = firstInt;
        this.intStack[11] = secondInt;
        this.stackPointer = 0;
        this.framePointer = -1;
    }

    /**
     * Applies one opcode and returns 0, or returns the opcode unchanged when no case matches.
     * Pushes write stack[sp] and then raise sp, and pops lower sp first. Binary operations pop the
     * right operand and overwrite the left operand in place. For example, with ints 7 and 3 in
     * slots 0 and 1 and sp at 2, opcode 21 leaves 10 in slot 0 and sp at 1.
     */
    public int execute(int opcode) {
        switch (opcode) {
            // Pushes the object preloaded in slot 8.
            case 1: {
                Object[] objects = this.objectStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                objects[top] = this.objectStack[8];
                return 0;
            }
            case 2:
                // drop the arguments and start the frame where they began
                this.framePointer = this.stackPointer - this.argumentCount;
                // Lowering sp to the frame start hides the arguments from pops, but opcodes 3 and
                // 16 can still read them through the frame. For example, sp 5 with argumentCount 2
                // leaves both pointers at 3, so slots 3 and 4 are read next.
                this.stackPointer = this.framePointer;
                return 0;
            // Reads the object at the frame pointer into objectResult, then advances the frame by
            // one.
            case 3: {
                Object[] objects = this.objectStack;
                int frame = this.framePointer;
                this.framePointer = frame + 1;
                Object value = objects[frame];
                // Nulling the slot drops the stack's reference to the object once it has moved
                // into objectResult.
                objects[frame] = null;
                this.objectResult = value;
                return 0;
            }
            // Pushes the receiver field.
            case 4: {
                Object[] objects = this.objectStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                objects[top] = this.receiver;
                return 0;
            }
            // Duplicates the top object; at least one element must already be on the stack,
            // because top - 1 is read.
            case 5: {
                Object[] objects = this.objectStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                objects[top] = objects[top - 1];
                return 0;
            }
            // Pops an object and sets intResult to 1 if it was null, or to 0 otherwise.
            case 6: {
                this.stackPointer--;
                Object value = this.objectStack[this.stackPointer];
                this.objectStack[this.stackPointer] = null;
                this.intResult = value == null ? 1 : 0;
                return 0;
            }
            // The top object slot ends up null, and sp is restored from the saved top, so the
            // pointer ends where it started.
            case 7: {
                int top = this.stackPointer;
                this.stackPointer--;
                this.objectStack[this.stackPointer] = null;
                this.stackPointer = top;
                this.objectStack[top - 1] = null;
                return 0;
            }
            // Copies the top object into objectResult and nulls its slot without moving sp, so the
            // emptied slot still counts as occupied.
            case 8: {
                Object value = this.objectStack[this.stackPointer - 1];
                this.objectStack[this.stackPointer - 1] = null;
                this.objectResult = value;
                return 0;
            }
            // Pushes the int 2 twice, raising sp by two.
            case 9: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 2;
                this.stackPointer = top + 2;
                this.intStack[top + 1] = 2;
                return 0;
            }
            // Pops the divisor, stores the remainder in place of the left operand, then pops that
            // slot as well and nulls its object entry. For example, ints 7 and 2 in slots 0 and 1
            // with sp 2 leave 1 in slot 0 and sp at 0. The remainder takes the sign of the
            // dividend, and a zero divisor throws ArithmeticException.
            case 10: {
                this.stackPointer--;
                int[] ints = this.intStack;
                ints[this.stackPointer - 1] = ints[this.stackPointer - 1] % ints[this.stackPointer];
                this.stackPointer--;
                this.objectStack[this.stackPointer] = null;
                return 0;
            }
            // Pushes 2 and 2, then replaces them with 2 % 2, leaving 0 in the old top slot and sp
            // one higher.
            case 11: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 2;
                this.stackPointer = top + 2;
                ints[top + 1] = 2;
                this.stackPointer = top + 1;
                ints[top] = ints[top] % ints[top + 1];
                return 0;
            }
            // Pops one slot and nulls its object entry.
            case 12:
                this.stackPointer--;
                this.objectStack[this.stackPointer] = null;
                return 0;
            // Pushes argumentCount as an int.
            case 13: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = this.argumentCount;
                return 0;
            }
            // Pushes a fixed int. Opcodes 20, 24, 25, 28, 30, 31, 36, 40, 42, 43, 45, 46, 48, 50,
            // 53, 54, 57, 61 and 62 follow the same single-push pattern, each with its own value.
            case 14: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 71;
                return 0;
            }
            // Adds the top two ints into the lower slot, duplicates the sum, then pushes 128. For
            // example, ints 3 and 4 in slots 0 and 1 with sp 2 become 7, 7, 128 with sp 3.
            case 15: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top - 1;
                ints[top - 2] = ints[top - 2] + ints[top - 1];
                this.stackPointer = top;
                ints[top - 1] = ints[top - 2];
                this.stackPointer = top + 1;
                ints[top] = 128;
                return 0;
            }
            // Int counterpart of opcode 3: reads the int at the frame pointer into intResult and
            // advances the frame, but leaves the slot unchanged.
            case 16: {
                int[] ints = this.intStack;
                int frame = this.framePointer;
                this.framePointer = frame + 1;
                this.intResult = ints[frame];
                return 0;
            }
            // Pops the divisor and replaces the new top with the remainder; a zero divisor throws
            // ArithmeticException.
            case 17: {
                this.stackPointer--;
                int[] ints = this.intStack;
                int top = this.stackPointer;
                ints[top - 1] = ints[top - 1] % ints[this.stackPointer];
                return 0;
            }
            // Replaces the top int with its remainder modulo 2 and leaves sp where it was, so 7
            // becomes 1 and -7 becomes -1.
            case 18: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 2;
                this.stackPointer = top;
                ints[top - 1] = ints[top - 1] % ints[top];
                return 0;
            }
            // Pops an int; intResult is 1 when the int was zero and 0 otherwise.
            case 19:
                this.stackPointer--;
                this.intResult = this.intStack[this.stackPointer] != 0 ? 0 : 1;
                return 0;
            case 20: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 97;
                return 0;
            }
            // Pops the right operand and adds it into the new top.
            case 21: {
                this.stackPointer--;
                int[] ints = this.intStack;
                ints[this.stackPointer - 1] = ints[this.stackPointer - 1] + ints[this.stackPointer];
                return 0;
            }
            // Pushes a copy of the top int, then pushes 128, raising sp by two.
            case 22: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = ints[top - 1];
                this.stackPointer = top + 2;
                ints[top + 1] = 128;
                return 0;
            }
            // Pops the top int into intResult.
            case 23: {
                int[] ints = this.intStack;
                this.stackPointer--;
                this.intResult = ints[this.stackPointer];
                return 0;
            }
            case 24: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 43;
                return 0;
            }
            case 25: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 92;
                return 0;
            }
            // Does nothing; the break reaches the final return 0.
            case 26:
                break;
            // Adds 101 to the top int and pushes a copy of the sum, so 5 becomes 106, 106 and sp
            // rises by one. Opcodes 41, 56, 58, 59 and 60 follow the same pattern with their own
            // addends.
            case 27: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 101;
                this.stackPointer = top;
                ints[top - 1] = ints[top - 1] + ints[top];
                this.stackPointer = top + 1;
                ints[top] = ints[top - 1];
                break;
            }
            case 28: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 128;
                return 0;
            }
            case 29: {
                Object[] objects = this.objectStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                objects[top] = null;
                Object value = objects[top];
                objects[top] = null;
                this.intStack[top] = ((int[]) value).length;
                this.stackPointer = top;
                objects[top] = null;
                return 0;
            }
            case 30: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 1;
                return 0;
            }
            case 31: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 0;
                return 0;
            }
            // Nulls each object slot from the top down to slot 0, then restarts the stack with
            // only the receiver at slot 0 and sp at 1. The frame pointer and the other typed
            // arrays keep their values.
            case 32:
                for (int index = this.stackPointer - 1; index >= 0; index--) {
                    this.objectStack[index] = null;
                }
                this.stackPointer = 1;
                this.objectStack[0] = this.receiver;
                return 0;
            // Pushes null and then the object from slot 8, raising sp by two.
            case 33: {
                Object[] objects = this.objectStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                objects[top] = null;
                this.stackPointer = top + 2;
                objects[top + 1] = this.objectStack[8];
                return 0;
            }
            // Pushes a null object.
            case 34: {
                Object[] objects = this.objectStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                objects[top] = null;
                return 0;
            }
            // The int 1 and the null object land in adjacent slots rather than the same slot,
            // because each push moves the shared pointer.
            case 35: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 1;
                Object[] objects = this.objectStack;
                int next = this.stackPointer;
                this.stackPointer = next + 1;
                objects[next] = null;
                return 0;
            }
            case 36: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 2;
                return 0;
            }
            // Adds 25 to the top int in place with sp unchanged, so 10 becomes 35.
            case 37: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 25;
                this.stackPointer = top;
                ints[top - 1] = ints[top - 1] + ints[top];
                return 0;
            }
            // Duplicates the top int.
            case 38: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = ints[top - 1];
                return 0;
            }
            case 39: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 49;
                int next = this.stackPointer;
                this.stackPointer = next + 1;
                this.intStack[next] = 0;
                this.stackPointer--;
                this.intStack[this.stackPointer - 1] = ints[top] / ints[this.stackPointer];
                return 0;
            }
            case 40: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 3;
                return 0;
            }
            case 41: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 37;
                this.stackPointer = top;
                ints[top - 1] = ints[top - 1] + ints[top];
                this.stackPointer = top + 1;
                ints[top] = ints[top - 1];
                return 0;
            }
            case 42: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 79;
                return 0;
            }
            case 43: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 0;
                return 0;
            }
            // Same shape as opcode 10 but with integer division, which truncates toward zero: ints
            // 7 and 2 leave 3 in the left slot and sp two lower.
            case 44: {
                this.stackPointer--;
                int[] ints = this.intStack;
                ints[this.stackPointer - 1] = ints[this.stackPointer - 1] / ints[this.stackPointer];
                this.stackPointer--;
                this.objectStack[this.stackPointer] = null;
                return 0;
            }
            case 45: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 22;
                return 0;
            }
            case 46: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 29;
                return 0;
            }
            // Pushes a null object, the int 1 and another null object into three consecutive
            // slots, raising sp by three.
            case 47: {
                Object[] objects = this.objectStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                objects[top] = null;
                int[] ints = this.intStack;
                int next = this.stackPointer;
                this.stackPointer = next + 1;
                ints[next] = 1;
                int last = this.stackPointer;
                this.stackPointer = last + 1;
                objects[last] = null;
                return 0;
            }
            case 48: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 99;
                return 0;
            }
            // Pops an int; intResult is 0 for zero and 1 otherwise, the inverse of opcode 19.
            case 49:
                this.stackPointer--;
                this.intResult = this.intStack[this.stackPointer] == 0 ? 0 : 1;
                return 0;
            case 50: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 7;
                return 0;
            }
            // Replaces the top int with its remainder modulo 128 and leaves sp unchanged, so 300
            // becomes 44 and -1 stays -1.
            case 51: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 128;
                this.stackPointer = top;
                ints[top - 1] = ints[top - 1] % ints[top];
                return 0;
            }
            // Pushes 63 and then 0, raising sp by two.
            case 52: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 63;
                int next = this.stackPointer;
                this.stackPointer = next + 1;
                ints[next] = 0;
                return 0;
            }
            case 53: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 82;
                return 0;
            }
            case 54: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 26;
                return 0;
            }
            // Copies the top int into intResult without popping it.
            case 55: {
                int[] ints = this.intStack;
                this.intResult = ints[this.stackPointer - 1];
                return 0;
            }
            case 56: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 23;
                this.stackPointer = top;
                ints[top - 1] = ints[top - 1] + ints[top];
                this.stackPointer = top + 1;
                ints[top] = ints[top - 1];
                return 0;
            }
            case 57: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 65;
                return 0;
            }
            case 58: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 105;
                this.stackPointer = top;
                ints[top - 1] = ints[top - 1] + ints[top];
                this.stackPointer = top + 1;
                ints[top] = ints[top - 1];
                return 0;
            }
            case 59: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 41;
                this.stackPointer = top;
                ints[top - 1] = ints[top - 1] + ints[top];
                this.stackPointer = top + 1;
                ints[top] = ints[top - 1];
                return 0;
            }
            case 60: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 97;
                this.stackPointer = top;
                ints[top - 1] = ints[top - 1] + ints[top];
                this.stackPointer = top + 1;
                ints[top] = ints[top - 1];
                return 0;
            }
            case 61: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 75;
                return 0;
            }
            case 62: {
                int[] ints = this.intStack;
                int top = this.stackPointer;
                this.stackPointer = top + 1;
                ints[top] = 67;
                return 0;
            }
            // Returning the opcode rather than 0 is the only way execute signals that it did
            // nothing.
            default:
                return opcode;
        }
        // Reached only by opcodes 26 and 27, which break out of the switch instead of returning.
        return 0;
    }
}
