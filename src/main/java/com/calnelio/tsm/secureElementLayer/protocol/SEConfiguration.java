/*
 * Holds the settings for connecting to a secure element: its type, the ID manager AID, a unique ID
 * and a connection timeout, each set with no checks.
 */
package com.calnelio.tsm.secureElementLayer.protocol;

/**
 * SE 연결에 필요한 정보를 담고 있는 Class
 */

public class SEConfiguration {
   public final static int SE_TYPE_SIM = 1;
   public final static int SE_TYPE_ESE = 2;

   /**
    * The value -1 matches neither SE_TYPE_SIM nor SE_TYPE_ESE, so the type stays unset until
    * setType is called.
    */
   private int type = -1; //see upper enum values
   private String idManagerAid = "";
   private String uniqueID = "";
   private int seConnectionTimeout = 0;

  /* Getters & setters */
  /////////////////////
   public int getType() {
      return type;
   }
   public void setType(int type) {
      this.type = type;
   }

   public String getIDManagerAID() {
      return idManagerAid;
   }
   public void setIDManagerAID(String idManagerAid) {
      this.idManagerAid = idManagerAid;
   }

   public String getUniqueID() {
      return uniqueID;
   }
   public void setUniqueID(String uniqueID) {
      this.uniqueID = uniqueID;
   }

   public int getSeConnectionTimeout() {
      return seConnectionTimeout;
   }

   public void setSeConnectionTimeout(int seConnectionTimeout) {
      this.seConnectionTimeout = seConnectionTimeout;
   }
}
