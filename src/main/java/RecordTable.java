/**
 * Keeps a growable table of five-short rows keyed by column 0, plus a current row that the four
 * getters read. Columns 1–2 and 3–4 hold two value/byte pairs. setFirstValue and setSecondValue
 * update the row for a task id, or append one, and then mark the id in the shared Camera.flagWords
 * bit set.
 */
public class RecordTable {
  short[][] rows;
  int count;
  int currentIndex;
  
  public RecordTable() {
    allocateRows(0);
  }
  
  public void addRecord(short[] newRow, boolean distinctRecord) {
    if(distinctRecord) {
      int idx = findRow(newRow[0]);
      if(idx >= 0) {
        // A -2 in column 3 marks a row whose second pair was never set, as setFirstValue appends
        // it. A distinct add fills that pair in instead of adding a duplicate row.
        if(rows[idx][3] == -2) {
          rows[idx][3] = newRow[3];
          rows[idx][4] = newRow[4];
        }
        currentIndex = idx;
        return;
      }
      currentIndex = count;
    }
    
    // The table grows one row at a time, so after each append count equals rows.length.
    if(isFull()) growTable();
    System.arraycopy(newRow, 0, rows[count++], 0, 5);
  }
  
  public void addRecordFull(short id, short taskId, short item1, byte value1,
                            short item2, byte value2, boolean distinctId) {
    addRecord(new short[]{ taskId, item1, value1, item2, value2 }, distinctId);
  }
  
  public void setFirstValue(short id, short taskId, short value, byte i) {
    int idx = findRow(taskId);
    if(idx >= 0) {
      rows[idx][1] = value;
      rows[idx][2] = i;
    }
    else {
      addRecordFull(id, taskId, value, i, (short)-2, (byte)-1, false);
    }
    idx = id / 31;
    int mod = id % 31;
    // Each flag word holds 31 bits, highest first. For example, id 33 gives word 1 and mod 2,
    // which sets bit 1<<28.
    Camera.flagWords[idx] |= (1 << 30) >>> mod;
  }
  
  public void setSecondValue(short id, short taskId, short value, byte i) {
    int idx = findRow(taskId);
    if(idx >= 0) {
      rows[idx][3] = value;
      rows[idx][4] = i;
    }
    else {
      addRecordFull(id, taskId, (short)-1, (byte)-1, value, i, false);
    }
    idx = id / 31;
    int mod = id % 31;
    Camera.flagWords[idx] |= (1 << 30) >>> mod;
  }
  
  public int findRow(short value) {
    for(int i=0; i<rows.length; i++) {
      if(rows[i][0] == value) return i;
      // Unused rows are all -1, so a -1 key ends the search early.
      if(rows[i][0] == -1) return -1;
    }
    
    return -1;
  }
  
  private boolean isFull() {
    if(rows.length == count) return true;
    return false;
  }
  
  private void growTable() {
    // Only row references are copied. The new last row stays all -1 from allocateRows.
    short[][] temp = new short[rows.length][5];
    System.arraycopy(rows, 0, temp, 0, rows.length);
    
    allocateRows(rows.length + 1);
    System.arraycopy(temp, 0, rows, 0, temp.length);
  }
  
  private void allocateRows(int numRows) {
    rows = new short[numRows][5];
    for(int i=0; i<numRows; i++)
      for(int c=0; c<5; c++)
        rows[i][c] = -1;
  }

  public short getFirstValue() {
    // With no rows the getters return -1. Otherwise they read currentIndex, which only distinct
    // adds move.
    if(rows.length == 0) return (short)-1;
    return rows[currentIndex][1];
  }

  public byte getFirstByte() {
    if(rows.length == 0) return (byte)-1;
    return (byte)rows[currentIndex][2];
  }

  public short getSecondValue() {
    if(rows.length == 0) return (short)-1;
    return rows[currentIndex][3];
  }

  public byte getSecondByte() {
    if(rows.length == 0) return (byte)-1;
    return (byte)rows[currentIndex][4];
  }
}
