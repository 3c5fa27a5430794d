// Stand-in of the host platform's Algo, written from this project's calls.
package kd.bos.algo;

import java.util.List;

public class Algo {

    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    public DataSet createDataSet(List<Object[]> rows, RowMeta rowMeta) {
        return H2Store.store(rowMeta, rows);
    }
}
