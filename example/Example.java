/*
 * Walks one caller's path through the library from start to finish. It creates the application
 * "Shop" and its first model version, then adds an Order entity with three attributes. It prints
 * the canonical form of a parsed rule and the integrity problems that semantic analysis reports
 * for two rules. Last, it prints the SQL that the PostgreSQL plug-in builds for a query. The steps
 * must run in this order, because steps 3 and 4 are handed dv, and dv holds Order only after step
 * 2.
 */
import java.io.StringReader;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.openadaptor.dataobjects.SDOType;

import com.quarevan.shared.dbplugins.PostgreSQLClientInterface;
import com.quarevan.shared.domain.configuration.IntegrityProblem;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceInfo;
import com.quarevan.shared.domain.operation.SQLQueryStringBuilder;
import com.quarevan.shared.ruleengine.SemanticRuleAnalysis;
import com.quarevan.shared.ruleparser.ASTRuleStatement;
import com.quarevan.shared.ruleparser.ParserFacade;
import com.quarevan.shared.ruleparser.RuleParser;

/** Uses the library as a caller would: a model, a rule, its problems, and the SQL of a query. */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    // 1. an application and a model version with the standard content
    DomainFactory.createDomain("Shop");
    IDomainVersion dv = DomainFactory.createNewVersion("Shop", 1, null);
    // The TreeSet sorts the entity names, so the printed list has the same order on every run.
    System.out.println("Model version " + dv.getVersionInfo() + " with entities " + new TreeSet(dv.getEntityDefinitions().keySet()));

    // 2. the entity Order with Status, Qty and Total
    IEntityDefinition order = DomainFactory.createEntityDefinition();
    order.setName("Order");
    order.setPersistenceInfo(new PersistenceInfo("Database"));
    Vector attributes = new Vector();
    EntityAttribute status = new EntityAttribute("Status", SDOType.STRING);
    // Only the string attribute gets a length; the two numeric attributes keep whatever their
    // constructor sets.
    status.setLength(20);
    attributes.add(status);
    attributes.add(new EntityAttribute("Qty", SDOType.INT32));
    attributes.add(new EntityAttribute("Total", SDOType.DOUBLE));
    order.setAttributes(attributes, null);
    // Until Order is added here, the rules and the query below name an entity that the model
    // version does not hold.
    dv.addEntityDefinition(order);

    // 3. a rule: its canonical text, and the problems analysing it against the model reports
    String text = "If Order.Qty > 10 Then Order.Status='Large'";
    RuleParser parser = new RuleParser(new StringReader(text));
    // Parsing must run before the facade is built, so that getRootNode has a parsed tree to
    // return.
    parser.RuleStatement();
    System.out.println("Full form: " + ((ASTRuleStatement)new ParserFacade(parser).getRootNode()).toFullForm());
    printProblems(text, dv);
    // Colour is not one of the three attributes given to Order in step 2, unlike Qty and Status in
    // the first rule.
    printProblems("If Order.Colour = 'Red' Then Order.Status='Large'", dv);

    // 4. the SQL for a query, with the PostgreSQL plug-in
    Query query = Query.createFromRuleLanguageString("FIND Order WHERE Order.Qty > 5 ORDER BY Order.Total DESC");
    SQLQueryStringBuilder builder = new SQLQueryStringBuilder(query, null, new PostgreSQLClientInterface(),
        null, dv, "Shop");
    // buildQueryString returns an object, and the SQL text is its m_queryString field.
    System.out.println("SQL: " + builder.buildQueryString().m_queryString);
  }

  /**
   * The caller supplies the rule text and the model version. buildReteRules fills the local vector
   * with IntegrityProblem objects. The method then prints "none" when the vector is empty, or else
   * one indented line for each problem.
   */
  private static void printProblems(String text, IDomainVersion dv) throws Exception
  {
    Vector problems = new Vector();
    SemanticRuleAnalysis.buildReteRules(new Rule(text), dv, problems);
    // When problems exist, the heading ends with an empty string and the descriptions follow on
    // their own lines.
    System.out.println("Problems of " + text + ": " + (problems.isEmpty() ? "none" : ""));
    for (Iterator iter = problems.iterator(); iter.hasNext();)
      System.out.println("  " + ((IntegrityProblem)iter.next()).getProblemDescription());
  }
}
