package mellevex.tables;

import mellevex.imsession.IMSession;

public interface ExpandableResult
{
   public String getExpMode();

   public boolean isExpanded();

   //returns modes which can be expanded
   public String[] getExpandModes();

   //expand sub rows and return results
   // for the sub-rows
   public SingleRowResult[] expandRow(IMSession s, boolean collapse);
   
   // returns all rows including expanded
   public int getExpandedRowCount(IMSession s);
}
