// Stand-in of the host platform's operation status, written from this project's calls: the status a form opens in.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
