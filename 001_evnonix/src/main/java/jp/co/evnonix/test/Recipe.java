/*
 * Loads a JSON test recipe into a Leaf tree and looks up per-test-case entries by class name,
 * method name and case id. When a case sets "include", it is replaced by the named entry under
 * "$common" before its "recipe" child is returned. Loading errors are printed and leave leaf_
 * null.
 */
package jp.co.evnonix.test;

import java.io.File;

import jp.co.evnonix.json.Json;
import jp.co.evnonix.lang.Throwables;
import jp.co.evnonix.leaf.Leaf;

/**
 * Test case loader.<br>
 * 
 * It read test recipe file.
 */
public class Recipe
{
  Leaf leaf_;

  /**
   * <code>java Recipe <i>recipe-file</i></code>
   * 
   * @param args path of recipe file.
   */
  public static void main(String[] args) throws Exception
  {
    if (args.length < 1)
    {
      // Without a path argument, nothing is printed.
      return;
    }
    System.out.println(new Recipe(new File(args[0])).format(RecipeFormatter.CSV));
  }

  /**
   * Load test recipe from <code>${test.recipe}</code>.
   */
  public Recipe()
  {
    String pathname = System.getProperty("test.recipe");
    if (pathname == null || pathname.equals(""))
    {
      // An unset or empty property leaves leaf_ null.
      return;
    }
    initialize(new File(pathname));
  }

  /**
   * Load test recipe from file.
   * 
   * @param pathname test recipe file.
   */
  public Recipe(File pathname)
  {
    initialize(pathname);
  }

  void initialize(File pathname)
  {
    try
    {
      leaf_ = Json.loadJsonFromFile(pathname, "UTF-8");
    }
    catch (Exception e)
    {
      Throwables.printStackTrace(e);
    }
  }

  /** Get recipe. */
  public Leaf getRecipeForCurrentMethod(String id)
  {
    boolean specifiedHere = false;
    // The frame right after this method's own frame is its caller. So a test calling this from
    // method m of class C gets the recipe for C, m and id.
    for (StackTraceElement e : Thread.currentThread().getStackTrace())
    {
      if (specifiedHere)
      {
        return getRecipe(e.getClassName(), e.getMethodName(), id);
      }
      if (e.getClassName().equals(Recipe.class.getName()) && e.getMethodName().equals("getRecipeForCurrentMethod"))
      {
        specifiedHere = true;
      }
    }
    // This is returned when this method's own frame is not found in the trace.
    return Leaf.NULL_LEAF;
  }

  /** Get recipe. */
  public Leaf getRecipe(Class<?> testClass, String testMethodName, String id)
  {
    return getRecipe(testClass.getName(), testMethodName, id);
  }
  
  /** Get recipe. */
  public Leaf getRecipe(String testClassName, String testMethodName, String id)
  {
    Leaf leaf = leaf_.get(testClassName).get(testMethodName).get("testcase").get(id);
    if (!leaf.getAsString("include").equals(""))
    {
      // The include value names a key under "$common", and that entry replaces the case found
      // above.
      leaf = leaf_.get("$common").get(leaf.getAsString("include"));
    }
    return leaf.get("recipe");
  }

  /** Get recipe leaf. */
  public Leaf leaf()
  {
    return leaf_;
  }
  
  /** Format test recipe. */
  public String format(RecipeFormatter formatter)
  {
    return format(leaf_, formatter);
  }
  
  /** Format test recipe. */
  public static String format(Leaf recipeLeaf, RecipeFormatter formatter)
  {
    return formatter.format(recipeLeaf);
  }
  
  /** Format test recipe. */
  public static String format(File recipeFile, RecipeFormatter formatter)
  {
    try
    {
      return format(Json.loadJsonFromFile(recipeFile, "UTF-8"), formatter);
    }
    catch (Exception e)
    {
      Throwables.printStackTrace(e);
    }
    return null;    
  }
}
