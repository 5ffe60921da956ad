package com.quarevan.shared.utils;

import java.util.Vector;

/** Utility used to generate unique ids (within a particular range).
 */
public class IdGenerator {
    /**
     * Both ends of the range are inclusive.
     */
    private long m_startRange;
    private long m_endRange;
    private long m_curId;
    private Vector m_borrowedIds;
    // Number of releaseId calls so far; guarded by m_borrowedIds.
    private long m_releaseCount;
    
    /** Create an ID generator using the given start and end id.
     * 
     * @param startRange
     * @param endRange
     */
    public IdGenerator(long startRange, long endRange){
        m_endRange = endRange;
        m_startRange = startRange;
        m_curId = m_startRange;
        m_borrowedIds = new Vector();
    }
    
    /** Generate an id.
     * 
     * @return a currently unused id in the range of this generator.  Return
     *   -1 if no available IDs currently.
     */
    public synchronized long generateId(){
        // Return the next id available, return -1 if none available.
        long id = m_curId;
        // The scan starts at the last id handed out, which is itself borrowed, and wraps to
        // m_startRange at most once. With range 1..3, ids 1 and 2 borrowed and m_curId 1, it
        // returns 3.
        long startId = m_curId;
        
        synchronized (m_borrowedIds) {
            // Ids are stored as Long so contains and remove match by value.
            while (m_borrowedIds.contains(new Long(id))) {
                id++;
                if (id > m_endRange) {
                    if (startId == m_startRange) {
                        // We've already tried each ID!
                        return -1;
                    }
                    id = m_startRange;
                    startId = m_startRange;
                }
            }

            m_curId = id;
            m_borrowedIds.add(new Long(id));
            return id;
        }
    }
    
    public void borrowId(long id){
        // Ids outside the range are ignored.
        if (id < m_startRange || id > m_endRange) return;
        
        synchronized(m_borrowedIds){
            m_borrowedIds.add(new Long(id));
        }
    }
    
    public void setBorrowedIds(Vector ids){
        synchronized(m_borrowedIds){
            m_borrowedIds.removeAllElements();
            // Replaces the whole set. These ids are not range-checked.
            m_borrowedIds.addAll(ids);
        }
    }
    
    /** Blocks until an ID when one becomes available.
     * 
     * @return the id that is now available.
     */
    public long waitForAvailableId(){
        boolean released = false;
        long releases;
        synchronized (m_borrowedIds) {
            releases = m_releaseCount;
        }
        long firstId = generateId();
        if (firstId != -1){
            return firstId;
        }

        // Loop until a different ID becomes available.
        while (true) {
            synchronized (m_borrowedIds) {
                int oldSz = m_borrowedIds.size();
                try {
                    // Woken by releaseId. An interrupt is swallowed and the loop goes on.
                    if (m_releaseCount == releases) {
                        m_borrowedIds.wait();
                    }
                    if (m_borrowedIds.size() < oldSz || m_releaseCount != releases){
                        released = true;
                    }
                    releases = m_releaseCount;
                } catch (InterruptedException ie){
                }
            }
            
            // generateId is called outside the vector lock because it takes this object's lock
            // before the vector's.
            if (released) {
                long id = generateId();
                if (id != -1){
                    return id;
                }
            }
        }
    }
    
    /** Get this id back.
     * 
     * @param id
     */
    public void releaseId(long id){
        synchronized(m_borrowedIds){
            m_borrowedIds.remove(new Long(id));
            m_releaseCount++;
            m_borrowedIds.notifyAll();
        }
    }
}
