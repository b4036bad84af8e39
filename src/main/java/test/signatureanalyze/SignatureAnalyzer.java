/*
 * Base for analyzers: registers the INFOSEC provider once at class load, so subclasses can request
 * "INFOSEC" algorithms, and holds a GBK encoding.
 */
package test.signatureanalyze;

import cn.com.infosec.jce.provider.InfosecProvider;

import java.security.Security;

public abstract class SignatureAnalyzer {

     static{
          Security.addProvider(new InfosecProvider());
     }
     
     protected String encoding = "GBK";

     public abstract void analyze(byte[] sm2id);
     
     public void setEncoding(String encoding){
          this.encoding = encoding;
     }
     
}
