// Stand-in of the host platform's MapFunction, written from this project's calls.
package kd.bos.algo;

public interface MapFunction {

    Object[] map(Row row);

    RowMeta getResultRowMeta();
}
