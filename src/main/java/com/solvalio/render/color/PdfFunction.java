/*
 * Parses and evaluates PDF functions. create reads a function dictionary or stream once, decoding
 * sample data or program text into fields. evaluate clips inputs to the Domain, applies the type's
 * rule and clips outputs to the Range. An array is held as a list of sub-functions with type -1,
 * and stitching functions also hold sub-functions and call their evaluate. The PostScript form is
 * parsed into nested Object arrays and run by a new Calculator on each call.
 */
package com.solvalio.render.color;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

import java.util.Vector;

/**
 * A PDF function: sampled (type 0), exponential (2), stitching (3) or PostScript calculator (4).
 * An array of one-output functions acts as one function with an output from each.
 */
public class PdfFunction {
	/**
	 * -1 marks the array form; a dictionary without FunctionType gets -2, which create rejects as
	 * unsupported.
	 */
	private int type = -1;
	private float[] domain;
	private float[] range;
	/**
	 * Sub-functions of the array form or of a stitching function.
	 */
	private PdfFunction[] functions;
	private float[] encode;
	private float[] decode;
	private int[] size;
	/**
	 * Type 0 samples scaled to 0..1; the outputs of one grid point are adjacent, and the first
	 * input varies fastest between grid points.
	 */
	private float[] samples;
	private float[] c0;
	private float[] c1;
	private float exponent;
	private float[] bounds;
	/**
	 * Parsed type 4 procedure: Doubles, operator Strings and nested Object arrays.
	 */
	private Object[] program;

	public static PdfFunction create(PdfObject f) throws PdfException {
		PdfFunction fn = new PdfFunction();
		if (f instanceof PdfArray) {
			PdfArray array = (PdfArray) f;
			// Each element is created on its own; evaluate takes the first output of each.
			fn.functions = new PdfFunction[array.size()];
			for (int i = 0; i < array.size(); i++)
				fn.functions[i] = create(array.get(i));
			return fn;
		}
		if (!(f instanceof PdfDictionary))
			throw new PdfException("Invalid function."); //$NON-NLS-1$
		PdfDictionary d = (PdfDictionary) f;
		fn.type = d.get("FunctionType") == null ? -2 : d.get("FunctionType").intValue(); //$NON-NLS-1$ //$NON-NLS-2$
		fn.domain = floats(d.get("Domain"), new float[] { 0, 1 }); //$NON-NLS-1$
		fn.range = floats(d.get("Range"), null); //$NON-NLS-1$
		fn.encode = floats(d.get("Encode"), null); //$NON-NLS-1$
		if (fn.type == 0) {
			// Type 0 needs Range, whose length sets the number of outputs per sample.
			float[] s = floats(d.get("Size"), new float[] { 1 }); //$NON-NLS-1$
			fn.size = new int[s.length];
			int count = fn.range.length / 2;
			for (int i = 0; i < s.length; i++)
				count *= fn.size[i] = Math.max(1, (int) s[i]);
			if (fn.encode == null) {
				// The default Encode maps each Domain to 0..size-1.
				fn.encode = new float[s.length * 2];
				for (int i = 0; i < s.length; i++)
					fn.encode[2 * i + 1] = fn.size[i] - 1;
			}
			// Decode defaults to the Range.
			fn.decode = floats(d.get("Decode"), fn.range); //$NON-NLS-1$
			int bps = d.get("BitsPerSample").intValue(); //$NON-NLS-1$
			byte[] data = ((PdfStream) d).getData();
			double max = Math.pow(2, bps) - 1;
			fn.samples = new float[count];
			long bit = 0;
			// Samples are read most significant bit first, and the loop stops when the data runs
			// out, leaving any remaining samples at 0. With 4 bits per sample, the byte 0xA3 gives
			// 10/15 and 3/15.
			for (int i = 0; i < count && (bit + bps + 7) / 8 <= data.length; i++) {
				long v = 0;
				for (int b = 0; b < bps; b++, bit++)
					v = v << 1 | (data[(int) (bit >> 3)] >> (7 - (bit & 7))) & 1;
				fn.samples[i] = (float) (v / max);
			}
		} else if (fn.type == 2) {
			fn.c0 = floats(d.get("C0"), new float[] { 0 }); //$NON-NLS-1$
			fn.c1 = floats(d.get("C1"), new float[] { 1 }); //$NON-NLS-1$
			// N defaults to 1, a straight line from C0 to C1.
			fn.exponent = d.get("N") instanceof PdfNumber ? (float) ((PdfNumber) d.get("N")).doubleValue() : 1; //$NON-NLS-1$ //$NON-NLS-2$
		} else if (fn.type == 3) {
			PdfArray array = (PdfArray) d.get("Functions"); //$NON-NLS-1$
			fn.functions = new PdfFunction[array.size()];
			for (int i = 0; i < array.size(); i++)
				fn.functions[i] = create(array.get(i));
			// No Bounds means a single sub-function over the whole Domain.
			fn.bounds = floats(d.get("Bounds"), new float[0]); //$NON-NLS-1$
		} else if (fn.type == 4) {
			byte[] data = ((PdfStream) d).getData();
			int[] pos = { 0 };
			// The program starts after its first '{'; parse reads up to the matching '}'.
			while (pos[0] < data.length && data[pos[0]] != '{')
				pos[0]++;
			pos[0]++;
			fn.program = parse(data, pos);
		} else {
			throw new PdfException(new StringBuffer("Unsupported function type: ").append(fn.type).toString()); //$NON-NLS-1$
		}
		return fn;
	}

	private static float[] floats(PdfObject o, float[] fallback) throws PdfException {
		if (!(o instanceof PdfArray))
			return fallback;
		PdfArray a = (PdfArray) o;
		float[] f = new float[a.size()];
		for (int i = 0; i < f.length; i++)
			f[i] = a.get(i) instanceof PdfNumber ? (float) ((PdfNumber) a.get(i)).doubleValue() : 0;
		return f;
	}

	/**
	 * The outputs for the inputs; inputs are clipped to the Domain and outputs to the Range.
	 */
	public float[] evaluate(float[] in) {
		if (type == -1) {
			// Array form: one output per sub-function.
			float[] out = new float[functions.length];
			for (int i = 0; i < out.length; i++)
				out[i] = functions[i].evaluate(in)[0];
			return out;
		}
		int m = domain.length / 2;
		float[] x = new float[m];
		// Missing inputs count as 0 before clipping.
		for (int i = 0; i < m; i++)
			x[i] = Math.max(domain[2 * i], Math.min(domain[2 * i + 1], i < in.length ? in[i] : 0));
		float[] out;
		if (type == 0)
			out = sampled(x);
		else if (type == 2) {
			out = new float[Math.min(c0.length, c1.length)];
			// Example: C0 [0], C1 [1], N 2 and x 0.5 give 0.25; there are as many outputs as the
			// shorter of C0 and C1 has values.
			double p = Math.pow(x[0], exponent);
			for (int i = 0; i < out.length; i++)
				out[i] = (float) (c0[i] + p * (c1[i] - c0[i]));
		} else if (type == 3) {
			int k = 0;
			// k counts the bounds at or below x and so picks the subdomain. With Domain [0 1],
			// Bounds [0.5], Encode [0 1 0 1] and x 0.75, k is 1, the subdomain is 0.5..1, and the
			// sub-function gets 0.5.
			while (k < bounds.length && x[0] >= bounds[k])
				k++;
			float low = k == 0 ? domain[0] : bounds[k - 1];
			float high = k == bounds.length ? domain[1] : bounds[k];
			float e0 = encode == null ? 0 : encode[2 * k];
			float e1 = encode == null ? 1 : encode[2 * k + 1];
			// An empty subdomain maps straight to its Encode start instead of dividing by zero.
			out = functions[k].evaluate(new float[] { high == low ? e0 : e0 + (x[0] - low) * (e1 - e0) / (high - low) });
		} else {
			// The calculator returns as many outputs as the Range has pairs.
			out = new Calculator().run(program, x, range.length / 2);
		}
		if (range != null)
			for (int i = 0; i < out.length && 2 * i + 1 < range.length; i++)
				out[i] = Math.max(range[2 * i], Math.min(range[2 * i + 1], out[i]));
		return out;
	}

	/**
	 * Multilinear interpolation between the samples around the encoded inputs.
	 */
	private float[] sampled(float[] x) {
		int m = size.length;
		int n = range.length / 2;
		int[] index = new int[m];
		float[] frac = new float[m];
		for (int i = 0; i < m; i++) {
			float lo = domain[2 * i], hi = domain[2 * i + 1];
			// Maps x from its Domain into Encode, then clamps it to the sample grid 0..size-1.
			float e = hi == lo ? encode[2 * i] : encode[2 * i] + (x[i] - lo) * (encode[2 * i + 1] - encode[2 * i]) / (hi - lo);
			e = Math.max(0, Math.min(size[i] - 1, e));
			// The index stays at most size-2, so index+1 is always a grid point; at the top edge,
			// size 5 and e 4 give index 3 and fraction 1.
			index[i] = Math.min((int) e, Math.max(0, size[i] - 2));
			frac[i] = size[i] == 1 ? 0 : e - index[i];
		}
		float[] out = new float[n];
		// Each of the 2^m corners around the point adds its samples, weighted by the product of
		// its fractions.
		for (int corner = 0; corner < 1 << m; corner++) {
			float w = 1;
			int offset = 0;
			for (int i = m - 1; i >= 0; i--) {
				boolean up = (corner >> i & 1) == 1;
				w *= up ? frac[i] : 1 - frac[i];
				// The offset is built from the last input down, so the first input varies fastest
				// in the sample order.
				offset = offset * size[i] + index[i] + (up && size[i] > 1 ? 1 : 0);
			}
			// Zero-weight corners are skipped; at the top edge, for example, the lower neighbors
			// weigh nothing.
			if (w == 0)
				continue;
			for (int j = 0; j < n; j++)
				out[j] += w * samples[offset * n + j];
		}
		for (int j = 0; j < n; j++)
			out[j] = decode[2 * j] + out[j] * (decode[2 * j + 1] - decode[2 * j]);
		return out;
	}

	/**
	 * Reads a PostScript procedure up to its closing brace: numbers become Doubles, operators
	 * Strings, nested procedures Object arrays.
	 */
	private static Object[] parse(byte[] data, int[] pos) {
		Vector items = new Vector();
		while (pos[0] < data.length) {
			int c = data[pos[0]];
			// A closing brace ends this procedure and is consumed, so the caller continues after
			// it.
			if (c == '}') {
				pos[0]++;
				break;
			}
			if (c == '{') {
				pos[0]++;
				// A nested procedure becomes a single Object array item.
				items.add(parse(data, pos));
				continue;
			}
			// Bytes up to and including the space character, control characters among them, act as
			// separators.
			if (c <= ' ') {
				pos[0]++;
				continue;
			}
			int start = pos[0];
			while (pos[0] < data.length && data[pos[0]] > ' ' && data[pos[0]] != '{' && data[pos[0]] != '}')
				pos[0]++;
			String token = new String(data, start, pos[0] - start);
			try {
				// A token that parses as a number is an operand; anything else is an operator
				// name.
				items.add(Double.valueOf(token));
			} catch (NumberFormatException e) {
				items.add(token);
			}
		}
		return items.toArray();
	}

	/**
	 * The operand stack of a PostScript calculator run; booleans are kept as 1 and 0 with a flag.
	 */
	private static class Calculator {
		/**
		 * The stack has a fixed depth of 100; bool marks entries that hold a boolean, so not and
		 * the bitwise operators can tell them from integers.
		 */
		private double[] stack = new double[100];
		private boolean[] bool = new boolean[100];
		private int top;

		float[] run(Object[] program, float[] in, int n) {
			// Inputs go on the stack first, in order.
			for (int i = 0; i < in.length; i++)
				push(in[i], false);
			exec(program);
			float[] out = new float[n];
			// Outputs are the top n entries, deepest first; missing entries give 0.
			for (int i = 0; i < n; i++)
				out[i] = (float) (top - n + i >= 0 ? stack[top - n + i] : 0);
			return out;
		}

		private void push(double v, boolean b) {
			stack[top] = v;
			bool[top++] = b;
		}

		private double pop() {
			return stack[--top];
		}

		private void exec(Object[] program) {
			// Procedures are not run where they appear: the last two are remembered, p1 the
			// earlier and p2 the latest, for the if or ifelse that follows.
			Object[] p1 = null, p2 = null;
			for (int i = 0; i < program.length; i++) {
				Object o = program[i];
				if (o instanceof Object[]) {
					p1 = p2;
					p2 = (Object[]) o;
				} else if (o instanceof Double)
					push(((Double) o).doubleValue(), false);
				else
					op((String) o, p1, p2);
			}
		}

		private void op(String op, Object[] p1, Object[] p2) {
			double b, a;
			boolean flag;
			switch (op) {
			case "if": //$NON-NLS-1$
				// The condition is popped; if runs the latest procedure when it is nonzero.
				if (pop() != 0)
					exec(p2);
				return;
			case "ifelse": //$NON-NLS-1$
				// ifelse runs the earlier procedure on true and the latest on false.
				exec(pop() != 0 ? p1 : p2);
				return;
			case "true": //$NON-NLS-1$
			case "false": //$NON-NLS-1$
				push(op.equals("true") ? 1 : 0, true); //$NON-NLS-1$
				return;
			case "pop": //$NON-NLS-1$
				top--;
				return;
			case "dup": //$NON-NLS-1$
				push(stack[top - 1], bool[top - 1]);
				return;
			case "exch": //$NON-NLS-1$
				b = stack[top - 1];
				flag = bool[top - 1];
				stack[top - 1] = stack[top - 2];
				bool[top - 1] = bool[top - 2];
				stack[top - 2] = b;
				bool[top - 2] = flag;
				return;
			case "copy": //$NON-NLS-1$
				// copy pushes the top n entries again in order: 1 2 2 copy gives 1 2 1 2.
				int n = (int) pop();
				for (int i = 0; i < n; i++)
					push(stack[top - n], bool[top - n]);
				return;
			case "index": //$NON-NLS-1$
				int k = (int) pop();
				// 0 index duplicates the top, and 1 index copies the entry under it.
				push(stack[top - 1 - k], bool[top - 1 - k]);
				return;
			case "roll": //$NON-NLS-1$
				int j = (int) pop();
				n = (int) pop();
				if (n <= 0)
					return;
				double[] s = new double[n];
				boolean[] f = new boolean[n];
				for (int i = 0; i < n; i++) {
					// Moves each of the top n entries j places up, wrapping around: a b c 3 1 roll
					// gives c a b.
					int to = ((i + j) % n + n) % n;
					s[to] = stack[top - n + i];
					f[to] = bool[top - n + i];
				}
				System.arraycopy(s, 0, stack, top - n, n);
				System.arraycopy(f, 0, bool, top - n, n);
				return;
			case "not": //$NON-NLS-1$
				// Booleans are flipped; numbers get the bitwise complement of their integer part.
				if (bool[top - 1])
					stack[top - 1] = stack[top - 1] == 0 ? 1 : 0;
				else
					stack[top - 1] = ~(long) stack[top - 1];
				return;
			}
			// From here on the operators take at least one operand; after the pop, bool[top] is
			// the flag of that operand.
			b = pop();
			flag = bool[top];
			switch (op) {
			case "abs": push(Math.abs(b), false); return; //$NON-NLS-1$
			case "neg": push(-b, false); return; //$NON-NLS-1$
			case "ceiling": push(Math.ceil(b), false); return; //$NON-NLS-1$
			case "floor": push(Math.floor(b), false); return; //$NON-NLS-1$
			// Halves round up: -2.5 gives -2.
			case "round": push(Math.floor(b + 0.5), false); return; //$NON-NLS-1$
			case "truncate": case "cvi": push((long) b, false); return; //$NON-NLS-1$ //$NON-NLS-2$
			case "cvr": push(b, false); return; //$NON-NLS-1$
			case "sqrt": push(Math.sqrt(b), false); return; //$NON-NLS-1$
			// Angles are in degrees.
			case "sin": push(Math.sin(Math.toRadians(b)), false); return; //$NON-NLS-1$
			case "cos": push(Math.cos(Math.toRadians(b)), false); return; //$NON-NLS-1$
			case "ln": push(Math.log(b), false); return; //$NON-NLS-1$
			case "log": push(Math.log10(b), false); return; //$NON-NLS-1$
			}
			// Two-operand operators: a is the deeper operand and b the top one.
			a = pop();
			switch (op) {
			case "add": push(a + b, false); return; //$NON-NLS-1$
			case "sub": push(a - b, false); return; //$NON-NLS-1$
			case "mul": push(a * b, false); return; //$NON-NLS-1$
			// Division by zero yields 0 instead of infinity or an exception.
			case "div": push(b == 0 ? 0 : a / b, false); return; //$NON-NLS-1$
			case "idiv": push(b == 0 ? 0 : (long) a / (long) b, false); return; //$NON-NLS-1$
			case "mod": push(b == 0 ? 0 : (long) a % (long) b, false); return; //$NON-NLS-1$
			case "exp": push(Math.pow(a, b), false); return; //$NON-NLS-1$
			// The result is an angle in degrees within 0..360.
			case "atan": push((Math.toDegrees(Math.atan2(a, b)) + 360) % 360, false); return; //$NON-NLS-1$
			case "bitshift": push(b >= 0 ? (long) a << (long) b : (long) a >> (long) -b, false); return; //$NON-NLS-1$
			// Bitwise operators keep the boolean flag of the top operand, so true false and stays
			// a boolean.
			case "and": push((long) a & (long) b, flag); return; //$NON-NLS-1$
			case "or": push((long) a | (long) b, flag); return; //$NON-NLS-1$
			case "xor": push((long) a ^ (long) b, flag); return; //$NON-NLS-1$
			// Comparisons push booleans.
			case "eq": push(a == b ? 1 : 0, true); return; //$NON-NLS-1$
			case "ne": push(a != b ? 1 : 0, true); return; //$NON-NLS-1$
			case "gt": push(a > b ? 1 : 0, true); return; //$NON-NLS-1$
			case "ge": push(a >= b ? 1 : 0, true); return; //$NON-NLS-1$
			case "lt": push(a < b ? 1 : 0, true); return; //$NON-NLS-1$
			case "le": push(a <= b ? 1 : 0, true); return; //$NON-NLS-1$
			}
		}
	}
}
