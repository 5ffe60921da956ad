package com.quarevan.shared.ruleengine;

import com.quarevan.shared.ruleparser.ASTEngineServiceActionStatement;
import com.quarevan.shared.ruleparser.SimpleNode;

import java.util.Iterator;
import java.util.Vector;

/**
 * Monitors sequences of actions fired by the Rete network to detect infinite
 * repeating loop violations.
 * 
 */
public class ActionsMonitor {
    private static final int PATTERN_RECOGNITION = 0;
    private static final int PATTERN_CONFIRMATION = 1;
    private static final int PATTERN_ANALYSIS = 2;
    private static final int UNCHANGED_PATTERN_ANALYSIS = 3;
    /**
     * changeState has no branch for INFINITE_LOOP, so once it is reached every later call to
     * actionExecuted throws.
     */
    private static final int INFINITE_LOOP = 4;
    
    //number of repeats of a pattern that is necessary to form a hypothesis about the presence of an action pattern
    private static final int ITERATIONS_NMB_TO_CONFIRM_PATTERN = 10;
    
    //max number of repeating iterations of a captured pattern after which an infinite loop is reported,
    //regardless of whether the iterations changed any data
    private long m_maxNmbOfRepeats; 

    //max number of iterations without changing the data in the objects after which an infinite loop is reported.
    //The iterations in question are those that are part of detected action pattern
    private long m_maxNmbOfRepeatsWithoutChange;
     
    private transient int m_state;
    private transient Vector m_pattern; //vector of vectors of IAction instances reflecting triggered rules 
    private transient int m_expectedIdx;  //index of the expected action block in the action pattern that is triggered in the current iteration
    private transient int m_iteration; //number of iterations against the whole pattern
    private transient int m_iterationWithoutChange; //number of iterations when no objects' properties were changed
    private transient boolean m_noChangeDetected;

    /**
     * Constructor.
     *
     * @param maxNmbOfRepeats max number of the same repeating patterns of actions that can be executed. When this threshold is reached
     * it is assumed that an infinite loop in the rule engine takes place and no action patterns will be tolerated after that.
     * 
     * @param maxNmbOfRepeatsWithoutChange max number of repeating patterns of actions that did not invoke any data change.
     *
     */
    public ActionsMonitor(long maxNmbOfRepeats, long maxNmbOfRepeatsWithoutChange){
        m_maxNmbOfRepeats = maxNmbOfRepeats;
        m_maxNmbOfRepeatsWithoutChange = maxNmbOfRepeatsWithoutChange;
        m_state = PATTERN_RECOGNITION;
        m_pattern = new Vector();
    }

    /**
     * Records the firing of the rules associated with the actions.
     * 
     * @param actionBlock vector of actions representing a specific combinations of the activated rules.
     * @throws Exception, if an infinite loop condition detected via the repeating patterns of actions.
     */
    public void actionExecuted(Vector actionBlock) throws Exception{
        changeState(actionBlock);
        if(m_state == INFINITE_LOOP){
            throw new Exception("Frequently repeating pattern of actions was detected." +
                "This maybe an indication of an infinite loop in the rules." +
                "Please inspect the log and check correctness of the rules");
        }
    }

    /**
     * Changes the state of the monitor according to the executed action block.
     *
     * @param actionBlock vector of actions associated with fired rules. Each action block is a part of
     * a repeating pattern of actions in one iteration.
     */
    private void changeState(Vector actionBlock){
        // Blocks are compared by reference, so a block matches only when the same Vector instance
        // is passed again.
        if(m_state == PATTERN_RECOGNITION){
            int idx = hasActionBlock(actionBlock);
            if(idx == -1){
                m_pattern.add(actionBlock);
            }else if(idx == 0){
                // The first block came back, so the pattern is complete and one iteration is done.
                // With blocks A, B the next expected index is 1; a one-block pattern expects index
                // 0 again.
                m_state = PATTERN_CONFIRMATION;
                m_iteration = 1;
                m_expectedIdx = (m_pattern.size() == 1)?0:1;
            }else{
                // A block that reappears mid-pattern restarts the pattern from that block.
                m_pattern.clear();
                m_pattern.add(actionBlock);
            }
        }else if(m_state == PATTERN_CONFIRMATION){
            Vector expectedBlock = (Vector)m_pattern.get(m_expectedIdx);
            if(expectedBlock != actionBlock){
                // Any unexpected block drops the hypothesis and starts a new pattern with this
                // block.
                m_state = PATTERN_RECOGNITION;
                m_pattern.clear();
                m_pattern.add(actionBlock);
            }else{
                if(m_expectedIdx == m_pattern.size() - 1){
                   // Analysis begins once m_iteration is 10 at the end of an iteration; it is then
                   // incremented to 11.
                   if(m_iteration >= ITERATIONS_NMB_TO_CONFIRM_PATTERN){
                     //unclear if the pattern is indeed infinitely repeating. Allow
                     //for the iterations between here and the PATTERN_ANALYSIS limit
                     //and control for that limit after each iteration
                     m_state = PATTERN_ANALYSIS; 
                     m_noChangeDetected = true; //assume no change until an action of the pattern shows otherwise
                   }
                   m_expectedIdx = 0;
                   m_iteration++;
                }else{
                    m_expectedIdx++;
                }
            }
        }else if(m_state == PATTERN_ANALYSIS){
          Vector expectedBlock = (Vector)m_pattern.get(m_expectedIdx);
          if(expectedBlock != actionBlock){
            m_state = PATTERN_RECOGNITION;
            m_pattern.clear();
            m_pattern.add(actionBlock);
          }else{
            if(m_noChangeDetected){ //check if data in the relevant objects is actually changing
              // Checked only while no change has been seen, so a single changing block keeps the
              // flag false.
              m_noChangeDetected = ! patternChanging(actionBlock);
            }
            if(m_expectedIdx == m_pattern.size() - 1){
               // The count starts at the first repeat, so the confirmation iterations count toward
               // m_maxNmbOfRepeats.
               if(m_iteration >= m_maxNmbOfRepeats){
                 m_state = INFINITE_LOOP;
               }else{
                if(m_noChangeDetected){ //the set of actions did NOT change any data in the associate objects
                  // A whole iteration without change starts the unchanged count at 1.
                  m_state = UNCHANGED_PATTERN_ANALYSIS;
                  m_iterationWithoutChange = 1;
                }
                m_expectedIdx = 0;
                m_iteration++;
                
               }
            }else{
              m_expectedIdx++;
            }
          }
        }else if(m_state == UNCHANGED_PATTERN_ANALYSIS){
          Vector expectedBlock = (Vector)m_pattern.get(m_expectedIdx);
          if(expectedBlock != actionBlock){
            m_state = PATTERN_RECOGNITION;
            m_pattern.clear();
            m_pattern.add(actionBlock);
          }else{
            // Evaluated for every block, but only the block that closes an iteration decides the
            // limit check and whether the counter grows.
            boolean patternChanging = patternChanging(actionBlock);
            if(m_expectedIdx == m_pattern.size() - 1){
               if(m_iteration >= m_maxNmbOfRepeats){
                 m_state = INFINITE_LOOP;
               }else if(m_iterationWithoutChange >= m_maxNmbOfRepeatsWithoutChange && !patternChanging){
                 m_state = INFINITE_LOOP;
               }else{
                m_expectedIdx = 0;
                m_iteration++;
                if(!patternChanging) m_iterationWithoutChange++;
               }
            }else{
              m_expectedIdx++;
            }
            if(m_state == UNCHANGED_PATTERN_ANALYSIS && patternChanging){ //there was a break in data not changing sequence
              // The flag is set false, so PATTERN_ANALYSIS will not return to this state.
              m_state = PATTERN_ANALYSIS;
              m_noChangeDetected = false;
            }
          }
        }
    }
    
    /**
     * Checks if the action block may have changed data: either a service action other
     * than FIND, SEND or MOBILE PUSH, or a ModifyAction that differs from its last execution.
     * 
     * @param actionBlock vector of actions to check
     * @return true, if the action block contains such an action
     */
    private boolean patternChanging(Vector actionBlock){
      // Returns on the first changing action. An empty block counts as unchanged.
      for(Iterator iter = actionBlock.iterator(); iter.hasNext();){
        IAction action = (IAction)iter.next();
        if(action instanceof ServiceAction){
         SimpleNode actionNode = action.getActionStatement().getActionNode();
         // A service action whose node is not an engine service statement counts as changing.
         if(actionNode instanceof ASTEngineServiceActionStatement){
           String serviceName = ((ASTEngineServiceActionStatement)actionNode).getServiceName();
           // Service names are matched ignoring case.
           if(serviceName.equalsIgnoreCase("FIND") || serviceName.equalsIgnoreCase("SEND") || serviceName.equalsIgnoreCase("MOBILE PUSH")){
             continue;  
           }
         }
         return true;
        } else if(action instanceof ModifyAction && ((ModifyAction)action).isDifferentFromLastTime()){
          return true;
        }
      }
      return false;
    }
    
    /**
     * Checks if the vector of actions represents a firing rule for which actions
     * were detected previously.
     *
     * @param actionBlock vector of actions representing a firing rules.
     * @return index of actionBlock in the current action pattern, or -1 if it is not there
     */
    private int hasActionBlock(Vector actionBlock){
     // Compares by reference, not by content.
     for(int i = 0; i < m_pattern.size(); i++){
         Vector curBlock = (Vector)m_pattern.get(i);
         if(curBlock == actionBlock) return i;
     }
     return -1;
    }
}
