/*
 * Builds an SNMP table of link status rows under the CSLINKS object id. The subagent registers one
 * table node, and each populate call rebuilds every row from the live state of the engine threads
 * and controllers. Each row holds a running index, a link type constant, an up/down flag and the
 * link's URL.
 */
package com.velvorix.cscm.admin;

import com.velvorix.cscm.engine.CMAPITicklerThread;
import com.velvorix.cscm.engine.EQBPortPoolController;
import com.velvorix.cscm.engine.EQConnectThread;
import com.velvorix.cscm.engine.LinkStatus;
import com.velvorix.cscm.engine.MasterListener;
import com.velvorix.cscm.engine.PrimaryListener;
import com.velvorix.cscm.engine.StandbySocketPoolController;
import com.velvorix.cscm.engine.UnifyPortPoolController;
import com.velvorix.cscm.eware.BaseEwareHelper;
import com.velvorix.cscm.jtapi.JTAPIThread;
import com.velvorix.snmp.Node;
import com.velvorix.snmp.TableNode;
import com.velvorix.snmp.TableSubAgent;

import java.util.ArrayList;

import org.opennms.protocols.snmp.SnmpInt32;
import org.opennms.protocols.snmp.SnmpObjectId;
import org.opennms.protocols.snmp.SnmpOctetString;
import org.opennms.protocols.snmp.SnmpSyntax;

public class Links
{
  public static SnmpObjectId CSLINKS = new SnmpObjectId("1.3.6.1.4.1.1815.1.1.2.2");

  /**
   * These type constants go into the second column of each row to say which kind of link the row
   * describes.
   */
  public static final int LINK_DAPI = 0;
  public static final int LINK_AVAYA_CT = 1;
  public static final int LINK_EXTCONTROLLER = 2;
  public static final int LINK_QCM = 3;
  public static final int LINK_UPLOAD = 4;
  public static final int LINK_PRIMARY = 5;
  public static final int LINK_SECONDARY = 6;
  public static final int LINK_SLAVE  = 7;
  public static final int LINK_EQCONNECT  = 8;
  public static final int LINK_KMS  = 9;
  
  public static class LinksTableSubAgent implements TableSubAgent
  {
    /**
     * The TableNode registration and the row arrays built in addrow both use this width, so it
     * must match the four cells addrow fills.
     */
    public static int COLS=4; 

    public void register(Node root)
    {
      new TableNode(CSLINKS,this,COLS).addTo(root);
    }

    public ArrayList populate()
    {
      ArrayList<SnmpSyntax[]> l = new ArrayList<SnmpSyntax[]>();
      SystemBean sys = SystemBean.getInstance();
      
      // DAPI links are listed unless this is a replay server whose replay pool has no capacity.
      if(!sys.getLicense().isReplayServer() || sys.getRecorder().getPortPools().get("replay").getCapacity() > 0 )
        addrows(CMAPITicklerThread.getInstance().getLinks(),l,LINK_DAPI);
      
      if(sys.getRecorder().getPortPools().get("conferenced").getCapacity() > 0)
        addrows(JTAPIThread.getInstance().getLinks(),l,LINK_AVAYA_CT);

      if(sys.getRecorder().getPortPools().get("unify").getCapacity() > 0)
        addrows(UnifyPortPoolController.getInstance().getLinks(),l,LINK_EXTCONTROLLER);
      
      if(sys.getRecorder().getPortPools().get("quality").getCapacity() > 0)
        addrows(EQBPortPoolController.getInstance().getLinks(),l,LINK_QCM);
      
      if(BaseEwareHelper.isEwareEnabled())
      {
        String url = SystemBean.getInstance().getCentralReplayServer();
        addrow(l, LINK_UPLOAD,sys.iseWareLinkUp(),url);
      }
      
      // A standby server reports its links to the primary under LINK_PRIMARY, and any other server
      // reports its primary listener links under LINK_SECONDARY.
      if (sys.getLicense().isStandbyServer())
        addrows(StandbySocketPoolController.getInstance().getLinks(),l,LINK_PRIMARY);
      else
        addrows(PrimaryListener.getInstance().getLinks(),l,LINK_SECONDARY);
      
      addrows(MasterListener.getInstance().getLinks(),l,LINK_SLAVE);
      
      EQConnectThread eqc = EQConnectThread.getInstance();
      if (eqc.getURL()!=null)
        addrow(l, LINK_EQCONNECT, eqc.isLinkUp(),eqc.getURL());
      
      if(sys.isEncrypting())
      {
        // The KMS row carries no URL, so its last column is an empty string.
        addrow(l, LINK_KMS, sys.getKMSState(),"");
      }
      
      return l;
      
    }
    private void addrows(LinkStatus[] links,ArrayList<SnmpSyntax[]> l,int type)
    {
      for(LinkStatus link : links)
      {
        addrow(l,type,link.isUp(),link.getUrl());
      }
    }
    
    private void addrow(ArrayList<SnmpSyntax[]> l,int type,boolean status,String url)
    {
      SnmpSyntax[] row = new SnmpSyntax[COLS];
      // The index is the row's 1-based position in the list, so it depends on the order of the
      // checks in populate. For example, if only the DAPI and slave rows are added, they get
      // indexes 1 and 2.
      row[0] = new SnmpInt32(l.size()+1);
      row[1] = new SnmpInt32(type);
      row[2] = new SnmpInt32(status?1:0);
      // getBytes uses the platform's default charset.
      row[3] = new SnmpOctetString(url.getBytes());
      l.add(row);
    }

  }
  
}
