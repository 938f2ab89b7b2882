/*
 * Turns a recipe Leaf tree into text. The CSV instance writes one line for each entry of every
 * test case's "recipe" array, walking the class, method and case keys in the order keySet gives
 * them.
 */
package jp.co.evnonix.test;

import jp.co.evnonix.leaf.Leaf;

/** Recipes formatter. */
public abstract class RecipeFormatter
{
  /** Format test recipe into csv format. */
  public static final RecipeFormatter CSV = new RecipeFormatter()
  {
    public String format(Leaf recipe)
    {
      final StringBuilder s = new StringBuilder();
      for (String className : recipe.keySet())
      {
        for (String methodName : recipe.get(className).keySet())
        {
          final Leaf testMethod = recipe.get(className).get(methodName);
          for (String testCaseId : testMethod.get("testcase").keySet())
          {
            Leaf testCase = testMethod.get("testcase").get(testCaseId);
            String include = testCase.getAsString("include");
            if (!include.equals(""))
            {
              // Shared cases come from "$common", while the target column still comes from the
              // test method.
              testCase = recipe.get("$common").get(include);
            }
            // Two entries in the case's recipe array give two lines.
            for (int i = 0; i < testCase.get("recipe").size(); ++i)
            {
              final Leaf testRecipe = testCase.get("recipe").get(i);
              // The column order is class, method, case id, bts, target, type, description,
              // parameters, expects. For class a.B, method m and case 1, the line starts
              // "a.B,m,1,".
              s.append(className).append(',').append(methodName);
              s.append(',').append(testCaseId);
              s.append(',').append(testRecipe.getAsString("bts"));
              s.append(',').append(testMethod.getAsString("target"));
              s.append(',').append(testCase.getAsString("type"));
              s.append(',').append(testCase.getAsString("description"));
              s.append(',');
              Leaf params = testRecipe.get("parameter");
              for (String key : params.keySet())
              {
                // Each pair is followed by a space, so parameters x=1 and y=2 become "x=1 y=2 " in
                // one column.
                s.append(key).append('=').append(params.getAsString(key)).append(' ');
              }
              s.append(',');
              Leaf expects = testRecipe.get("expects");
              for (String key : expects.keySet())
              {
                s.append(key).append('=').append(expects.getAsString(key)).append(' ');
              }
              s.append('\n');
            }
          }
        }
      }
      return new String(s);
    }
  };

  /**
   * Format.
   * 
   * @return format
   */
  public abstract String format(Leaf recipe);
}
